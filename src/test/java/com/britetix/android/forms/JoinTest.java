/*
 * Launches BaseActivity and the join screens against a StandInServer started for each test, and
 * checks every route by its state, dialogs and started activities. start builds an activity and
 * records its controller. next takes the application's latest requested start, checks its class
 * and builds it through start. restart tears down every recorded activity and launches
 * BaseActivity anew. Work the app queues for the server runs only when a test calls
 * Harness.runServerWork, so each step can be checked between runs. calls turns the server's
 * requests.log into "METHOD call" strings, so tests can assert the exact order of device calls.
 */
package com.britetix.android.forms;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.presentation.activities.AssignmentPendingActivity;
import com.britetix.android.forms.presentation.activities.AssignmentRequestActivity;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormCompletionActivity;
import com.britetix.android.forms.presentation.activities.MainActivity;
import com.britetix.android.forms.presentation.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Routing at start, the assignment check and joining an organisation, from BaseActivity
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class JoinTest {

    /**
     * Group 1 is the HTTP method, group 2 the device id and group 3 the rest of the path up to
     * whitespace. A log line holding " GET /api/v2/devices/abc/check_assignment " yields GET, abc
     * and check_assignment.
     */
    private static final Pattern DEVICE_CALL = Pattern.compile(" (\\w+) /api/v2/devices/([^/]+)/(\\S+) ");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    /**
     * Every controller built by start, kept so that restart can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Harness.startServer(folder.newFolder("server"));
        // Lets the form store's loader finish before a test starts routing, so its state is
        // settled.
        Harness.waitForFormStore();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts an activity as Android does: one that finishes in onCreate goes no further. */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // Only create runs first. An activity that calls finish in onCreate stays just created, as
        // Android would leave it, but it is still recorded so that restart destroys it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        started.add(controller);
        return controller.get();
    }

    /** Starts the activity the app asked for last, which must be of the given type. */
    private <T extends Activity> T next(Class<T> type) {
        // Consumes the most recent request for a start and fails with the expected class name when
        // there is none or it names another class.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Ends every activity started so far, as when the app is closed, and starts it again. */
    private BaseActivity restart() {
        // Finishes and destroys every activity started so far, empties the list, then launches
        // BaseActivity with no intent, as a fresh launch would.
        for (ActivityController<?> controller : started) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        started.clear();
        return start(BaseActivity.class, null);
    }

    /**
     * The device calls the server received, as "METHOD call", each checked to carry this device's
     * id; event reports (a background job of their own) are left out.
     */
    private static List<String> calls(StandInServer server) throws Exception {
        List<String> calls = new ArrayList<>();
        // Any line the pattern misses, such as a request outside the device path, is skipped. Each
        // match must carry this device's id, and error_report calls are dropped from the result.
        for (String line : Files.readAllLines(new File(server.receivedDir(), "requests.log").toPath(), StandardCharsets.UTF_8)) {
            Matcher m = DEVICE_CALL.matcher(line);
            if (m.find()) {
                assertEquals(FormsApplication.deviceId(), m.group(2));
                if (!m.group(3).equals("error_report")) {
                    calls.add(m.group(1) + " " + m.group(3));
                }
            }
        }
        return calls;
    }

    private static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is an AlertDialog that is still showing.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs whatever the click handler posted to the main thread before
        // the test checks the result.
        ShadowLooper.idleMainLooper();
    }

    /** From a fresh install to the join screen: the check dialog, check_assignment, not assigned. */
    private AssignmentRequestActivity joinScreen() {
        // A fresh BaseActivity shows a ProgressDialog while check_assignment runs. Once the work
        // has run, the dialog must be gone and the state NOT_ASSIGNED. BaseActivity then starts
        // itself again, and that start leads to the join screen.
        start(BaseActivity.class, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Harness.runServerWork();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        next(BaseActivity.class);
        return next(AssignmentRequestActivity.class);
    }

    private AssignmentPendingActivity join(AssignmentRequestActivity screen, String operator, String orgKey) {
        screen.operatorEditText.setText(operator);
        screen.orgKeyEditText.setText(orgKey);
        // Submitting starts the pending screen. The server work run afterwards sends
        // join_organization and whatever the reply queues.
        screen.submitButton.performClick();
        AssignmentPendingActivity pending = next(AssignmentPendingActivity.class);
        Harness.runServerWork();
        return pending;
    }

    @Test
    public void newUserJoinsAndIsApprovedByTheAdmin() throws Exception {
        // The operator name has spaces around it, and the body check below shows they are trimmed
        // before sending.
        join(joinScreen(), " Ann Field ", "ACME-4821");
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
        String body = new String(Files.readAllBytes(new File(server.receivedDir(), "join_organization").listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("<organization_key>ACME-4821</organization_key><operator_name>Ann Field</operator_name>"));

        assertTrue(server.approve(FormsApplication.deviceId()));
        // Moves the main looper's clock on by 20 seconds so that work posted with a delay runs.
        // runServerWork then carries out the check this queues.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        Harness.runServerWork();
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
        assertEquals("Acme Field Services", FormsApplication.getOrgName());
        // The first check is at start, then the join, one check after the join and one after
        // approval.
        assertEquals(List.of("GET check_assignment", "POST join_organization", "GET check_assignment", "GET check_assignment"),
                calls(server));
        next(BaseActivity.class);
        next(MainActivity.class);
    }

    @Test
    public void joinScreenRefusesEmptyFieldsAndABadKeyReturnsToIt() throws Exception {
        AssignmentRequestActivity screen = joinScreen();
        screen.operatorEditText.setText("Ann");
        screen.submitButton.performClick();
        // Operator only: the organisation key field shows an error. Key only: the operator field
        // does. Neither submit starts anything or changes the state.
        assertNotNull(screen.orgKeyEditText.getError());
        screen.operatorEditText.setText("");
        screen.orgKeyEditText.setText("ACME-4821");
        screen.submitButton.performClick();
        assertNotNull(screen.operatorEditText.getError());
        assertNull(shadowOf(screen).peekNextStartedActivity());
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());

        // An unknown key still reaches the pending screen. The server's refusal brings up the
        // bad-key alert, and its positive button finishes the pending screen and resets the state.
        // No check follows the refused join.
        AssignmentPendingActivity pending = join(screen, "Ann", "NO-SUCH-KEY");
        AlertDialog badKey = alert();
        assertEquals(screen.getString(R.string.assignment_pending_dialog_bad_org_key_title),
                title(badKey));
        click(badKey, DialogInterface.BUTTON_POSITIVE);
        assertTrue(pending.isFinishing());
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertEquals(List.of("GET check_assignment", "POST join_organization"), calls(server));
    }

    @Test
    public void redirectMovesTheJoinToTheOtherServer() throws Exception {
        // The default server is stopped first. The other server is started on its own data copy,
        // and its redirect entry for MOVED-7 is replaced by a name and automatic approval, so that
        // server keeps the join. The default server is then restarted with the placeholder
        // redirect address swapped for the other server's real one. The other server has to start
        // first because its port is needed for that swap.
        server.stop();
        File data = new File(folder.getRoot(), "server"), otherData = folder.newFolder("other");
        StandInServer other = restarted(Harness.startServer(otherData), otherData,
                "org.MOVED-7.redirect=http://127.0.0.1:8099", "org.MOVED-7.name=Moved Org\norg.MOVED-7.approve=auto");
        server = restarted(Harness.startServer(data), data, "http://127.0.0.1:8099", other.baseUrl());
        try {
            join(joinScreen(), "Ann", "MOVED-7");
            // The app must have moved its private server URL to the other server, where the join
            // and the following check happened. The default server saw only the first check and
            // the redirected join.
            assertEquals(other.baseUrl(), FormsApplication.getPrivateServerUrl());
            assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
            assertEquals("Moved Org", FormsApplication.getOrgName());
            assertEquals(List.of("GET check_assignment", "POST join_organization"), calls(server));
            assertEquals(List.of("POST join_organization", "GET check_assignment"), calls(other));
        } finally {
            // Stops the other server even when an assertion above fails.
            other.stop();
        }
    }

    /** Stops the server, rewrites a line of its server.properties and starts it again on its data. */
    private static StandInServer restarted(StandInServer server, File data, String line, String replacement) throws Exception {
        server.stop();
        File properties = new File(data, "server.properties");
        String text = new String(Files.readAllBytes(properties.toPath()), StandardCharsets.UTF_8);
        // The replaced line must be in the file, otherwise the rewrite would silently change
        // nothing. replace swaps every occurrence.
        assertTrue(text.contains(line));
        Files.write(properties.toPath(), text.replace(line, replacement).getBytes(StandardCharsets.UTF_8));
        // Port 0 takes a free port, so the base URL changes, and the app is pointed at the new
        // one.
        StandInServer restarted = StandInServer.start(0, data);
        FormsApplication.setServerUrl(restarted.baseUrl());
        return restarted;
    }

    @Test
    public void cancelLeavesTheOrganisationAndBackShutsDown() throws Exception {
        AssignmentRequestActivity screen = joinScreen();
        AssignmentPendingActivity pending = join(screen, "Ann", "ACME-4821");
        // Cancel must send leave_organization, finish the pending screen, reset the state and
        // empty the organisation key.
        pending.cancelButton.performClick();
        Harness.runServerWork();
        assertTrue(pending.isFinishing());
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertEquals("", FormsApplication.getOrgKey());
        assertTrue(calls(server).contains("DELETE leave_organization"));

        pending = join(screen, "Ann", "ACME-4821");
        // Back on the pending screen requests BaseActivity with the exit extra. That BaseActivity
        // finishes in onCreate and requests no further start.
        pending.onBackPressed();
        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue(exit.getBooleanExtra(BaseActivity.INTENT_EXTRA_EXIT_APP, false));
        assertTrue(next(BaseActivity.class).isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void cancelAssignmentStateLeavesThroughItsDialogAndRetries() throws Exception {
        Harness.assign(server);
        // Drops the starts left by the assignment, so next only sees the starts made from here on.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        FormsApplication.updateState(ApplicationState.CANCEL_ASSIGNMENT);
        // With the server stopped, the leave request made for CANCEL_ASSIGNMENT fails and brings
        // up the failed alert.
        server.stop();
        BaseActivity base = start(BaseActivity.class, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Harness.runServerWork();
        AlertDialog failed = alert();
        assertEquals(base.getString(R.string.cancel_assignment_state_dialog_failed_title), title(failed));
        click(failed, DialogInterface.BUTTON_POSITIVE);
        Harness.runServerWork();
        // A retry that fails again shows one alert, not one for each dialog so far.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

        // Restarted on the same data folder, which is not copied again, so the server still has
        // this device assigned. The new port means the app must be pointed at it again.
        server = StandInServer.start(0, new File(folder.getRoot(), "server"));
        FormsApplication.setServerUrl(server.baseUrl());
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        Harness.runServerWork();
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertTrue(calls(server).contains("DELETE leave_organization"));
        // After leaving, BaseActivity starts itself, that new BaseActivity starts the join screen,
        // and nothing else is started.
        next(BaseActivity.class);
        assertEquals(AssignmentRequestActivity.class.getName(),
                shadowOf(base).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(base).getNextStartedActivity());
    }

    @Test
    public void failedCheckOffersRetryAndSettingsForThePrivateServerUrl() throws Exception {
        // The old address is kept so the test can later check that settings shows it.
        String url = server.baseUrl();
        server.stop();
        // setup runs the whole lifecycle, so the first check is made against the stopped server.
        // The positive button retries it behind a ProgressDialog, and the neutral button on the
        // second failure opens settings with the state left at NO_STATE.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity base = controller.get();
        Harness.runServerWork();
        AlertDialog failed = alert();
        assertEquals(base.getString(R.string.no_state_dialog_failed_title), title(failed));
        click(failed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Harness.runServerWork();
        click(alert(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(ApplicationState.NO_STATE, FormsApplication.getState());

        server = StandInServer.start(0, new File(folder.getRoot(), "server"));
        SettingsActivity settings = next(SettingsActivity.class);
        assertEquals(url, ((EditText) settings.findViewById(R.id.privateUrlEditText)).getText().toString());
        ((EditText) settings.findViewById(R.id.privateUrlEditText)).setText(" " + server.baseUrl() + " ");
        // The new address is typed with spaces around it and must be saved trimmed.
        settings.saveAndFinish();
        assertEquals(server.baseUrl(), FormsApplication.getPrivateServerUrl());

        // Resuming the still-open BaseActivity checks again, now against the new server, which
        // records exactly one call.
        controller.pause().resume();
        assertFalse(base.isFinishing());
        Harness.runServerWork();
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertEquals(List.of("GET check_assignment"), calls(server));
    }

    @Test
    public void openFormUriOpensTheFormOnceAssigned() throws Exception {
        Harness.assign(server);
        Harness.sync();
        // After the sync, form 102 must be in the store, because its sql key is compared below.
        Form form = FormStore.getInstance().findFormById(102);
        assertNotNull(form);
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("dmforms://OpenForm?formid=102"));
        // The deep link names that form. Once the device is assigned, it leads to MainActivity,
        // which opens FormCompletionActivity with the form's sql key.
        start(BaseActivity.class, launch);
        MainActivity main = next(MainActivity.class);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FormCompletionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((long) form.getSqlKey(), open.getLongExtra(FormCompletionActivity.INTENT_EXTRA_FORM_SQL_KEY, -1));
        // Once: coming back to the list does not open it again.
        started.get(started.size() - 1).pause().resume();
        // peek leaves the queue as it is. The test fails only if a second FormCompletionActivity
        // start was made.
        Intent again = shadowOf(main).peekNextStartedActivity();
        assertFalse(again != null && FormCompletionActivity.class.getName().equals(again.getComponent().getClassName()));
    }

    @Test
    public void conflictShowsItsDialogAndChecksAgain() throws Exception {
        Harness.assign(server);
        // The server forgets the device: the next forms list answers 404, which puts the app in CONFLICT.
        HttpURLConnection leave = (HttpURLConnection) new URL(server.baseUrl() + "/api/v2/devices/"
                + FormsApplication.deviceId() + "/leave_organization").openConnection();
        // A DELETE sent directly to leave_organization, outside the app, so the app's own state
        // still says assigned.
        leave.setRequestMethod("DELETE");
        assertEquals(200, leave.getResponseCode());
        Harness.sync();
        assertEquals(ApplicationState.CONFLICT, FormsApplication.getState());

        // In CONFLICT, BaseActivity shows a ProgressDialog while it checks again. The check must
        // leave the state NOT_ASSIGNED, the organisation key empty and the live forms cleared,
        // then route to the join screen.
        next(BaseActivity.class);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Harness.runServerWork();
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertEquals("", FormsApplication.getOrgKey());
        assertTrue(FormStore.getInstance().liveForms.isEmpty());
        next(BaseActivity.class);
        next(AssignmentRequestActivity.class);
    }

    @Test
    public void stateSurvivesARestart() throws Exception {
        join(joinScreen(), "Ann", "ACME-4821");

        // Restarted while pending: on to the pending screen, which checks instead of joining again.
        restart();
        // The join screen comes back with the saved operator name, and the pending screen follows
        // it.
        assertEquals("Ann", next(AssignmentRequestActivity.class).operatorEditText.getText().toString());
        next(AssignmentPendingActivity.class);
        Harness.runServerWork();
        // No second join_organization appears: the restarted pending screen only checks.
        assertEquals(List.of("GET check_assignment", "POST join_organization", "GET check_assignment", "GET check_assignment"),
                calls(server));

        assertTrue(server.approve(FormsApplication.deviceId()));
        // As after the first approval, this moves the clock on so the delayed check runs, then
        // carries it out.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        Harness.runServerWork();
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());

        // Restarted once assigned: MainActivity, with no check dialog and no check.
        String deviceId = FormsApplication.deviceId();
        // Takes the number of checks and the latest dialog before restarting. The same latest
        // dialog afterwards shows that no new dialog was shown, and an unchanged count shows that
        // no new check was made.
        int checks = Collections.frequency(calls(server), "GET check_assignment");
        Dialog lastDialog = ShadowDialog.getLatestDialog();
        restart();
        assertSame(lastDialog, ShadowDialog.getLatestDialog());
        next(MainActivity.class);
        assertEquals("Acme Field Services", FormsApplication.getOrgName());
        assertEquals(deviceId, FormsApplication.deviceId());
        assertEquals(checks, Collections.frequency(calls(server), "GET check_assignment"));
    }
}
