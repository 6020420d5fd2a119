/*
 * Tests of the Settings screen, reached from the forms list, and of what its saved values change
 * elsewhere. Saved values are read back from FormsApplication, ServerConnection.serverUriBase and
 * SubmissionHistoryCache. Each test starts a StandInServer in a temporary folder and assigns the
 * device to it. openSettings builds MainActivity, runs the server work that start queued, clicks
 * the settings icon and starts the activity that click asked for. The tests also cover the
 * confirmation shown when leaving with changes, the data export zip, the help and contact intents,
 * and log out calling leave_organization before the join screen.
 */
package com.britetix.android.forms;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.britetix.android.forms.net.ServerConnection;
import com.britetix.android.forms.presentation.activities.AssignmentRequestActivity;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.MainActivity;
import com.britetix.android.forms.presentation.activities.SettingsActivity;
import com.britetix.android.forms.presentation.viewmodels.SubmissionsModel;
import com.britetix.android.forms.util.SubmissionHistoryCache;
import com.google.gson.Gson;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings screen, and the settings other screens read (server URL, history days). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class SettingsTest {

    /**
     * A fresh folder per test keeps each server's stored data apart.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;

    @Before
    public void assign() throws Exception {
        // Assigning needs the running server, so the order of these two lines matters.
        server = Harness.startServer(folder.newFolder("server"));
        Harness.assign(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Opened from the forms list, as the user does. */
    private SettingsActivity openSettings() throws Exception {
        // MainActivity's start queues server work; running it here keeps that work from being
        // picked up by a later runServerWork in the test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.runServerWork();
        main.settingsIcon.performClick();
        // Starts the intent the click issued; the cast throws ClassCastException if that activity
        // is not SettingsActivity.
        return (SettingsActivity) Harness.startNextActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAssignmentAndKeepsWhatIsSaved() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals("Test Operator", text(settings, R.id.nameTextView));
        assertEquals("Quickstart Deliveries", text(settings, R.id.organizationTextView));
        assertEquals("QUICK-1000", text(settings, R.id.organizationIdTextView));
        assertEquals(BuildConfig.VERSION_NAME, text(settings, R.id.appVersionTextView));
        assertEquals(server.baseUrl(), text(settings, R.id.privateUrlEditText));
        // Hidden at the default screen size; tabletsKeepTheStackedLayout checks the xlarge case.
        assertEquals(View.GONE, settings.findViewById(R.id.stackedModeLayout).getVisibility());

        ((EditText) settings.findViewById(R.id.privateUrlEditText)).setText("  http://127.0.0.1:9/  ");
        ((EditText) settings.findViewById(R.id.submissionLimitEditText)).setText("30");
        // Each click toggles a switch that starts off, which is why both settings read as on after
        // saving.
        settings.findViewById(R.id.detailedLoggingSwitch).performClick();
        settings.findViewById(R.id.saveImageToGallerySwitch).performClick();
        // Saving also finishes the activity.
        shadowOf(settings).clickMenuItem(R.id.save);

        assertTrue(settings.isFinishing());
        // The spaces around the typed URL are dropped, but its trailing slash is kept.
        assertEquals("http://127.0.0.1:9/", FormsApplication.getPrivateServerUrl());
        // serverUriBase follows the saved private URL at once.
        assertEquals("http://127.0.0.1:9/", ServerConnection.serverUriBase());
        assertEquals(30, new SubmissionHistoryCache(settings).getSubmissionHistoryDaysLimit());
        assertTrue(FormsApplication.isDiagnosticsLoggingOn());
        assertTrue(FormsApplication.isSaveImageInGalleryOn());
        // Untouched and hidden on this screen size, so it stays off.
        assertFalse(FormsApplication.isStackedLayoutEnabled());
    }

    /** Leaving with changes asks first; Discard keeps the stored settings. */
    @Test
    public void backWithChangesAsksAndDiscardKeepsTheStoredSettings() throws Exception {
        SettingsActivity settings = openSettings();
        ((EditText) settings.findViewById(R.id.privateUrlEditText)).setText("http://127.0.0.1:9");
        settings.findViewById(R.id.detailedLoggingSwitch).performClick();
        // With unsaved edits, back shows a dialog instead of closing.
        settings.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is Discard here.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main thread before the result is checked.
        ShadowLooper.idleMainLooper();

        assertTrue(settings.isFinishing());
        assertEquals(server.baseUrl(), FormsApplication.getPrivateServerUrl());
        assertFalse(FormsApplication.isDiagnosticsLoggingOn());

        // A second visit with a single changed switch shows that any one change is enough to bring
        // up the dialog.
        settings = openSettings();
        settings.findViewById(R.id.saveImageToGallerySwitch).performClick();
        settings.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The server URL other screens read: an emptied field goes back to the default server. */
    @Test
    public void anEmptiedServerUrlMeansTheDefaultServer() throws Exception {
        SettingsActivity settings = openSettings();
        ((EditText) settings.findViewById(R.id.privateUrlEditText)).setText("   ");
        shadowOf(settings).clickMenuItem(R.id.save);

        // An empty field clears the private URL to null, and serverUriBase then falls back to
        // DEVICE_MAGIC_BASE_URL.
        assertNull(FormsApplication.getPrivateServerUrl());
        assertEquals(ServerConnection.DEVICE_MAGIC_BASE_URL, ServerConnection.serverUriBase());
    }

    /** The history days other screens read: a cleared field stores the 7-day default, and the limit prunes the history. */
    @Test
    public void historyDaysPruneTheSubmissionsHistory() throws Exception {
        SettingsActivity settings = openSettings();
        ((EditText) settings.findViewById(R.id.submissionLimitEditText)).setText("");
        shadowOf(settings).clickMenuItem(R.id.save);
        SubmissionHistoryCache cache = new SubmissionHistoryCache(settings);
        assertEquals(7, cache.getSubmissionHistoryDaysLimit());

        // Two entries, 48 hours and 1 hour old, one on each side of a 1-day limit.
        long hour = 60L * 60 * 1000;
        List<SubmissionsModel> history = new ArrayList<>();
        for (long age : new long[]{48 * hour, hour}) {
            SubmissionsModel model = new SubmissionsModel();
            model.setDateSubmitted(new Date(System.currentTimeMillis() - age));
            history.add(model);
        }
        // Writes the history straight into the cache's preferences as Gson JSON under
        // submissions_list; commit writes synchronously, so the next read sees it.
        cache.preferences.edit().putString("submissions_list", new Gson().toJson(history)).commit();
        settings = openSettings();
        ((EditText) settings.findViewById(R.id.submissionLimitEditText)).setText("1");
        shadowOf(settings).clickMenuItem(R.id.save);
        // With a 1-day limit the 48-hour entry (older than 24 hours) is pruned and the 1-hour one
        // stays, leaving 1.
        assertEquals(1, new SubmissionHistoryCache(settings).getSubmissionList().size());
    }

    /** Tablets offer the stacked layout, and saving keeps it. */
    @Test
    @Config(qualifiers = "xlarge")
    public void tabletsKeepTheStackedLayout() throws Exception {
        // The xlarge qualifier on this test is what makes the option visible.
        SettingsActivity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.stackedModeLayout).getVisibility());
        settings.findViewById(R.id.enableStackedLayoutSwitch).performClick();
        shadowOf(settings).clickMenuItem(R.id.save);
        assertTrue(FormsApplication.isStackedLayoutEnabled());
    }

    @Test
    public void dataExportWritesItsZipAndSaysWhere() throws Exception {
        // The export writes to public external storage, so the test mounts it and grants the write
        // permission before opening Settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.formsDataExplorerLayout).performClick();
        // Waits up to 500 turns of 10 ms for the export row to be enabled again, which the test
        // takes as the end of the export; each turn idles the main looper so results posted to it
        // can run.
        for (int i = 0; i < 500 && !settings.findViewById(R.id.formsDataExplorerLayout).isEnabled(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        // The export goes into a folder under Downloads, and exactly one zip is expected there.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Device Magic Forms");
        File[] zips = dir.listFiles();
        assertEquals(1, zips.length);
        // The success toast names the zip by its folder and file name.
        assertEquals(settings.getString(R.string.settings_export_data_succeeded_description, dir.getName() + "/" + zips[0].getName()),
                ShadowToast.getTextOfLatestToast());
        // The progress toast at 100 must have been shown along the way.
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.settings_export_data_zipping_files_description, 100L)));
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                names.add(entry.getName());
            }
        }
        // At least one entry sits under databases/, so the app's databases were included.
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith("databases/")));
    }

    @Test
    public void helpAndContactLinksOpen() throws Exception {
        SettingsActivity settings = openSettings();
        String help = settings.getString(R.string.devicemagic_support_url);
        // Without a registered handler, the help intent would find no activity to resolve to.
        installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(help)));
        settings.findViewById(R.id.helpCenterFrame).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The help row opens the support URL string resource as a VIEW intent.
        assertEquals(help, started.getDataString());

        // A separate handler is needed for the mailto SENDTO intent.
        installHandler(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        settings.findViewById(R.id.contactSalesFrame).performClick();
        started = shadowOf(settings).getNextStartedActivity();
        assertEquals("mailto:", started.getDataString());
        // The recipient is the first EXTRA_EMAIL entry, the sales address string resource.
        assertEquals(settings.getString(R.string.devicemagic_support_sales_mail), started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Registers a made-up activity with the shadow package manager, so a lookup for this exact
     * intent finds a match.
     */
    private static void installHandler(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "handler.Activity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Log out: leave_organization on the server, then the join screen. */
    @Test
    public void logOutLeavesTheOrganisationAndReturnsToJoin() throws Exception {
        SettingsActivity settings = openSettings();
        // Log out asks for confirmation; the positive button confirms.
        shadowOf(settings).clickMenuItem(R.id.log_out);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Right after confirming, the state is CANCEL_ASSIGNMENT; the server has not been told
        // yet.
        assertEquals(ApplicationState.CANCEL_ASSIGNMENT, FormsApplication.getState());

        // BaseActivity is started first, and the queued work run after it completes the leave.
        Activity next = Harness.startNextActivity();
        assertTrue(next instanceof BaseActivity);
        Harness.runServerWork();
        // Only after the work ran is the device NOT_ASSIGNED.
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        String log = new String(Files.readAllBytes(new File(server.receivedDir(), "requests.log").toPath()));
        assertTrue(log, log.contains("DELETE /api/v2/devices/" + FormsApplication.deviceId() + "/leave_organization"));

        next = Harness.startNextActivity();
        assertTrue(next instanceof BaseActivity);
        // After a second BaseActivity the app reaches the join screen, AssignmentRequestActivity.
        assertTrue(Harness.startNextActivity() instanceof AssignmentRequestActivity);
    }
}
