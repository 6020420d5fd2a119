/*
 * Tests that app events and the diagnostics log reach the server, and that a tour shows only once.
 * FormsLog writes error events and diagnostics entries, and starting BaseActivity makes the app
 * queue its server work. Harness.runServerWork, or a wait, then lets that work post to a
 * StandInServer. The test reads back what the server stored under its received directory, one
 * subdirectory per kind. Before each test a fresh server is started in a temporary folder and the
 * device is assigned to it; after each test the static test-mode flag is cleared and the server
 * stopped.
 */
package com.britetix.android.forms;

import android.app.Application;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.SettingsActivity;
import com.britetix.android.forms.presentation.tours.FormTour;
import com.getkeepsafe.taptargetview.TapTargetView;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Event reports and the diagnostics log handed to the server, and the one-time tours. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class ReportsTest {

    /**
     * Each test gets its own folder, so files one server received never show up in another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void assign() throws Exception {
        // The server has to be running before Harness.assign, which is given it.
        server = Harness.startServer(folder.newFolder("server"));
        Harness.assign(server);
    }

    @After
    public void stop() {
        // testMode is a static field and outlives the test, so it is reset here even when an
        // assertion in the tour test failed while it was still on.
        ReflectionHelpers.setStaticField(FormsApplication.class, "testMode", false);
        server.stop();
    }

    /**
     * Lists receivedDir/kind, sorts the files by path name and reads each as UTF-8. If the
     * directory does not exist, listFiles gives null and the result is an empty array, so a kind
     * the server never received counts as zero.
     */
    private String[] received(String kind) throws IOException {
        File[] files = new File(server.receivedDir(), kind).listFiles();
        String[] texts = new String[files == null ? 0 : files.length];
        Arrays.sort(files == null ? new File[0] : files);
        for (int i = 0; i < texts.length; i++) {
            texts[i] = new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
        }
        return texts;
    }

    /**
     * Each start queues ReportEventTask, which posts every event file, oldest first, and deletes it; while the
     * server cannot be reached the files wait for the next start.
     */
    @Test
    public void eventFilesGoToErrorReportOldestFirst() throws Exception {
        FormsLog.logError(app, "ReportsTest", "first", "first failure");
        // The second event has a null context and an exception, so its report carries a stack
        // trace instead of a plain message.
        FormsLog.logError(null, "ReportsTest", "second", new IllegalStateException("second failure"));
        // The test treats this address as unreachable, so the first start's posts fail and both
        // event files must stay on disk.
        FormsApplication.setServerUrl("http://127.0.0.1:9");
        Robolectric.buildActivity(BaseActivity.class).setup();
        Harness.runServerWork();
        assertEquals(0, received("error_report").length);
        assertNotNull(FormsLog.firstErrorFile(app));

        // Only the second start, now pointed at the live server, can deliver the two waiting
        // files.
        FormsApplication.setServerUrl(server.baseUrl());
        Robolectric.buildActivity(BaseActivity.class).setup();
        Harness.runServerWork();

        String[] reports = received("error_report");
        // Two reports in name order, the first logged event first, matching the oldest-first rule.
        assertEquals(2, reports.length);
        assertTrue(reports[0], reports[0].contains("<method>first</method><message>first failure</message>"));
        assertTrue(reports[1], reports[1].contains("<stack_trace>java.lang.IllegalStateException: second failure"));
        // No event file is left once both were posted.
        assertNull(FormsLog.firstErrorFile(app));
    }

    /** The diagnostics log records only while the setting is on, and each start sends it to diagnostics_log. */
    @Test
    public void diagnosticsLogIsKeptAndSentOnlyWhenOn() throws Exception {
        File log = app.getFileStreamPath("diagnostics.log");
        FormsLog.logWarning("ReportsTest", "off", "while off");
        Robolectric.buildActivity(BaseActivity.class).setup();
        // Nothing can be polled for while logging is off, so a fixed 200 ms pause gives any write
        // a chance to happen before the file is checked.
        Thread.sleep(200);
        assertFalse(log.exists());
        assertEquals(0, received("diagnostics_log").length);

        FormsApplication.enableDiagnosticsLogging();
        FormsLog.logWarning("ReportsTest", "on", "while on");
        // Polls for at most 5 seconds (500 × 10 ms) and stops as soon as the log has bytes; a
        // timeout does not fail here, so the assertions below report a missed write.
        for (int i = 0; i < 500 && log.length() == 0; i++) {
            Thread.sleep(10);
        }
        // The start must come after the write, or the sent log would not yet hold "while on".
        Robolectric.buildActivity(BaseActivity.class).setup();
        for (int i = 0; i < 500 && received("diagnostics_log").length == 0; i++) {
            Thread.sleep(10);
        }
        String[] sent = received("diagnostics_log");
        assertEquals(1, sent.length);
        assertTrue(sent[0], sent[0].contains("WARNING: ReportsTest.on : while on"));
        // "while off" was logged before the setting was on, so its absence shows nothing was
        // recorded then.
        assertFalse(sent[0], sent[0].contains("while off"));
    }

    /**
     * Counts the TapTargetView children of the window's decor view, which is where the test
     * expects a shown tour to appear.
     */
    private static int tapTargets(SettingsActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            count += decor.getChildAt(i) instanceof TapTargetView ? 1 : 0;
        }
        return count;
    }

    /** A tour shows once for the install, and never in test mode. */
    @Test
    public void toursShowOnceAndNotInTestMode() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ReflectionHelpers.setStaticField(FormsApplication.class, "testMode", true);
        FormTour.showSubFormsTutorial(toolbar, activity);
        assertEquals(0, tapTargets(activity));

        ReflectionHelpers.setStaticField(FormsApplication.class, "testMode", false);
        // Two calls with test mode off leave one target, so the second call showed nothing.
        FormTour.showSubFormsTutorial(toolbar, activity);
        FormTour.showSubFormsTutorial(toolbar, activity);
        assertEquals(1, tapTargets(activity));
    }
}
