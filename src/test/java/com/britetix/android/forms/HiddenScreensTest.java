/*
 * Builds each screen straight from its intent under Robolectric, with every test running against
 * its own StandInServer on a fresh copy of the server data. Each test sets FormsApplication's
 * state, builds the activity, runs the queued server work with Harness.runServerWork, then checks
 * the new state, the dialogs and the activities started. nextStarted takes the application's
 * recorded starts off one at a time, so back-to-back asserts read them in the order they were
 * made. The SSO tests fetch the server's page over real HTTP in ssoCallback and hand the address
 * it yields back to the app.
 */
package com.britetix.android.forms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.britetix.android.forms.net.ServerConnection;
import com.britetix.android.forms.presentation.activities.AssignmentPendingActivity;
import com.britetix.android.forms.presentation.activities.AssignmentRequestActivity;
import com.britetix.android.forms.presentation.activities.AssignmentWithSsoRequestActivity;
import com.britetix.android.forms.presentation.activities.AssignmentWithSsoResponseActivity;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.MainActivity;
import com.britetix.android.forms.presentation.activities.NewAccountTutorialActivity;
import com.britetix.android.forms.presentation.activities.SignUpRequestActivity;
import com.britetix.android.forms.presentation.activities.SigningUpActivity;
import com.britetix.android.forms.presentation.activities.UnassignedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens the white-label flag keeps off the app's routes, each started by its intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class HiddenScreensTest {

    /**
     * A new directory for each test, deleted after it, so no server data or request log carries
     * over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // startServer resets the app's statics, copies the server data into this folder and points
        // the app's server URL at the new server. Waiting for the form store afterwards lets its
        // loader finish before a test changes the state.
        server = Harness.startServer(folder.newFolder("server"));
        Harness.waitForFormStore();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so a failing test still stops its server.
        server.stop();
    }

    private static Class<?> nextStarted() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Each call consumes one recorded intent: two calls return the first start and then the
        // second, and null means nothing more was started. The class is loaded without being
        // initialised because only its identity is compared.
        return next == null ? null : Class.forName(next.getComponent().getClassName(), false, HiddenScreensTest.class.getClassLoader());
    }

    @Test
    public void unassignedActivityShowsItsSlidesAndOpensEachWay() throws Exception {
        FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
        UnassignedActivity activity = Robolectric.buildActivity(UnassignedActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.intro_view_pager);
        // The adapter must hold six slides, and the first page on screen must show the welcome
        // title from resources.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.activity_intro_slider_welcome_title),
                ((TextView) pager.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // Next moves the pager from slide 0 to slide 1. Each later click starts one activity, and
        // nextStarted takes it off the queue before the following click.
        activity.findViewById(R.id.intro_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.organization_id).performClick();
        assertEquals(AssignmentRequestActivity.class, nextStarted());
        activity.findViewById(R.id.new_company).performClick();
        assertEquals(SignUpRequestActivity.class, nextStarted());
        activity.findViewById(R.id.intro_skip).performClick();
        // Skip hands control back to BaseActivity.
        assertEquals(BaseActivity.class, nextStarted());

        // Its assignment check finds the device unknown, so it stays here.
        Harness.runServerWork();
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
    }

    @Test
    public void signUpCreatesTheAccountAndShowsTheTutorialOnceAssigned() throws Exception {
        FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
        SignUpRequestActivity request = Robolectric.buildActivity(SignUpRequestActivity.class).setup().get();
        request.nameEditText.setText("Pat Doe");
        request.orgNameEditText.setText("New Co");
        // The first submit has no email and no consent, so nothing starts and both fields show an
        // error. The second adds the email but still lacks consent. Only the third, with every
        // field set, moves the state to SIGNING_UP.
        request.submitButton.performClick();
        assertNull(nextStarted());
        assertNotNull(request.emailEditText.getError());
        assertNotNull(request.commsConsentCheckBox.getError());
        request.emailEditText.setText("pat@new.example");
        request.submitButton.performClick();
        assertNull(nextStarted());
        request.commsConsentCheckBox.setChecked(true);
        request.submitButton.performClick();
        assertEquals(ApplicationState.SIGNING_UP, FormsApplication.getState());

        // Builds the SigningUpActivity that the submit asked for. Its server work sends
        // create_account, and the server stores that request body as the first file under
        // receivedDir/create_account.
        Activity signingUp = Harness.startNextActivity();
        assertTrue(signingUp instanceof SigningUpActivity);
        Harness.runServerWork();
        String sent = new String(Files.readAllBytes(new File(server.receivedDir(), "create_account").listFiles()[0].toPath()),
                StandardCharsets.UTF_8);
        // The fragment fixes both the values and the order of the email, organization and consent
        // elements in the body.
        assertTrue(sent, sent.contains("<email>pat@new.example</email><organization>New Co</organization><comms_consent>"));
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());

        // The app routes the pending sign-up to the waiting screen, whose check finds it assigned.
        assertTrue(server.approve(FormsApplication.deviceId()));
        // Each of these screens starts the next one, so three startNextActivity calls walk through
        // BaseActivity, the join screen and the pending screen in turn.
        assertTrue(Harness.startNextActivity() instanceof BaseActivity);
        assertTrue(Harness.startNextActivity() instanceof AssignmentRequestActivity);
        assertTrue(Harness.startNextActivity() instanceof AssignmentPendingActivity);
        Harness.runServerWork();
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
        // Once the check finds the device assigned, a new BaseActivity routes to the tutorial, and
        // the tutorial shows the organisation name given at sign-up.
        assertTrue(Harness.startNextActivity() instanceof BaseActivity);
        Activity tutorial = Harness.startNextActivity();
        assertTrue(tutorial instanceof NewAccountTutorialActivity);
        assertEquals("New Co", ((TextView) tutorial.findViewById(R.id.sub_heading)).getText().toString());
        // Tapping the icon clears the just-signed-up flag, so the BaseActivity it starts goes on
        // to MainActivity. nextStarted only compares that class and does not build the activity.
        tutorial.findViewById(R.id.icon).performClick();
        assertFalse(FormsApplication.didSignUpJustOccur());
        assertTrue(Harness.startNextActivity() instanceof BaseActivity);
        assertEquals(MainActivity.class, nextStarted());
    }

    @Test
    public void signUpShowsEachErrorTheServerGives() throws Exception {
        // Each row holds an email, an organisation name, and the resource name of the expected
        // dialog title, or null when no dialog is expected. The rows must run in this order: the
        // first creates an account with the email that the last row then finds taken.
        String[][] cases = {
                {"pat@taken.example", "Taken Co", null},
                {"pat@new.example", "", "signing_up_org_missing_title"},
                {"a@b", "New Co", "signing_up_bad_email_title"},
                {"not-an-email", "New Co", "signing_up_bad_email_title"},
                {"pat@taken.example", "New Co", "signing_up_email_taken_title"},
        };
        for (String[] c : cases) {
            // SIGNING_UP with this row's email and organisation name, which the activity's server
            // work sends as a new sign-up.
            FormsApplication.updateState(ApplicationState.SIGNING_UP, "Pat", c[0], null, c[1], "");
            SigningUpActivity activity = Robolectric.buildActivity(SigningUpActivity.class).setup().get();
            Harness.runServerWork();
            if (c[2] == null) {
                continue;   // the account whose email the last case takes
            }
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Looks up the title string by its resource name at run time, so the table can hold
            // names instead of resource ids.
            int title = activity.getResources().getIdentifier(c[2], "string", activity.getPackageName());
            // The row's email is the assertion message, so a failure shows which row broke.
            assertEquals(c[0], activity.getString(title),
                    ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // Pressing the positive button and then idling the main looper for its posted work
            // must reset the state to NOT_ASSIGNED and finish the screen.
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void ssoPageLeadsToAssignmentPending() throws Exception {
        FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
        // The SSO address is the device URI with an "sso" path segment appended.
        String url = ServerConnection.deviceUri().appendPath("sso").build().toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssignmentWithSsoRequestActivity.class).putExtra("", url);
        Activity activity = Robolectric.buildActivity(AssignmentWithSsoRequestActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The WebView must load exactly that address and send the app's identity token among its
        // extra HTTP headers.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().containsValue(FormsApplication.identityToken()));

        // The page's sign-in form, then the navigation its script makes.
        String callback = ssoCallback(url + "?organization_key=ACME-4821&operator_name=Sam");
        // A true return means the WebView client handles the callback itself instead of loading
        // it. The test then expects ASSIGNMENT_PENDING and the pending screen started.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
        assertEquals(AssignmentPendingActivity.class, nextStarted());
    }

    @Test
    public void ssoCallbackUriOpensTheResponseScreen() throws Exception {
        FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
        String url = ServerConnection.deviceUri().appendPath("sso").build().toString();
        // The callback as a browser would hand it over: a VIEW intent with the BROWSABLE category,
        // which the manifest must resolve to AssignmentWithSsoResponseActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(ssoCallback(url + "?organization_key=ACME-4821&operator_name=Sam")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(AssignmentWithSsoResponseActivity.class.getName(), target.activityInfo.name);

        Activity activity = Robolectric.buildActivity(AssignmentWithSsoResponseActivity.class, view).setup().get();
        // The response screen handles the callback during setup and is already finishing, with the
        // state pending and the pending screen started.
        assertTrue(activity.isFinishing());
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
        assertEquals(AssignmentPendingActivity.class, nextStarted());
    }

    /** Gets the SSO page as the WebView would and returns the address its script goes on to. */
    private static String ssoCallback(String page) throws Exception {
        // Fetches the page from the running server with a connection of the test's own, not
        // through the app.
        try (InputStream in = new URL(page).openStream()) {
            // Takes the first href="…" value in the page. The assertion fails the test when the
            // page has none.
            Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(href.find());
            return href.group(1);
        }
    }
}
