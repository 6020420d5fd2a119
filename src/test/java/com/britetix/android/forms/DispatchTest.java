/*
 * Runs one dispatched job end to end under Robolectric against a local test server that has
 * already assigned and synced the job. The test waits for the dispatch tab's badge, opens the job
 * from the yours tab, and checks the answers filled in from the form definition. It then answers
 * the remaining questions, submits, and checks three things: the job leaves the list and the
 * badge, the store holds no dispatched forms, and the server received the expected XML. Waiting,
 * tapping, typing and server checks come from the statically imported SubmitFixture helpers.
 */
package com.britetix.android.forms;

import android.widget.TextView;

import com.britetix.android.forms.controllers.TextQuestionControllerBase;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.presentation.activities.FormCompletionActivity;
import com.britetix.android.forms.presentation.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

import static com.britetix.android.forms.SubmitFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DispatchTest {

    private StandInServer server;

    /**
     * Runs after every test, including failed ones; the null check covers a test that fails before
     * its server starts.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The dispatch tab's badge as shown, "" when hidden. */
    private static String badge(MainActivity main) {
        // Tab 1 is the dispatch tab, and its second child is the badge text. A badge that is not
        // shown counts as "".
        TextView badge = (TextView) main.bottomBar.getTabAtPosition(1).getChildAt(1);
        return badge.isShown() ? badge.getText().toString() : "";
    }

    @Test
    public void dispatchIsBadgedOpensFilledInAndGoesOnceSubmitted() throws Exception {
        server = assignedAndSynced();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until("badge", () -> badge(main).equals("1"));
        main.bottomBar.selectTabWithId(R.id.yours_tab);
        until("listed", () -> viewWithText(main.mainContent, "Delivery job JOB-1042") != null);
        // Clears activities already started, so Harness.startNextActivity returns the form opened
        // by the tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(main.mainContent, "Delivery job JOB-1042");
        FormCompletionActivity form = (FormCompletionActivity) Harness.startNextActivity();

        // Filled in from the definition's model instance, calculations included.
        assertEquals("JOB-1042", ((TextQuestionControllerBase) controller(form, "job_number")).getEditText().getText().toString());
        Submission job = form.submission;
        assertEquals("Northwind Traders", job.getAnswer("/delivery/customer").getSavableAnswer());
        assertEquals("12 Harbour Road, Portsmouth", job.getAnswer("/delivery/address").getSavableAnswer());
        // parcels[1] holds P-2, the second parcel in the XML checked below, so repeat indices in
        // these answer paths count from 0.
        assertEquals("P-2", job.getAnswer("/delivery/parcels[1]/ref").getSavableAnswer());
        assertEquals("6.5", job.getAnswer("/delivery/total_weight").getSavableAnswer());

        tap(form.getWindow().getDecorView(), "Yes");
        type(form, "received_by", "Sam");
        SubmitTest.submit(form);
        delivered(job);
        // Both conditions must hold together: the job is gone from the list and the badge is
        // hidden.
        until("gone", () -> viewWithText(main.mainContent, "Delivery job JOB-1042") == null && badge(main).isEmpty());
        assertTrue(FormStore.getInstance().getDispatchedForms(null).isEmpty());
        // The submission file is named by the job's server id. The check covers a prefilled
        // answer, the typed answer, and both parcel repeats in order.
        String xml = received(server, "submissions/" + job.getIdToServer() + ".xml");
        assertTrue(xml, xml.contains("<job_number>JOB-1042</job_number>") && xml.contains("<received_by>Sam</received_by>")
                && xml.contains("<parcels><ref>P-1</ref><weight>2.5</weight></parcels><parcels><ref>P-2</ref>"));
    }
}
