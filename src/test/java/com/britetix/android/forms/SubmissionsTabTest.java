/*
 * Robolectric tests of the main screen's submissions tab. Uploads that failed are listed there and
 * can be retried or sent back to drafts by swipe actions, the empty view follows the upload queue,
 * and the history cache trims entries by the days limit saved in SettingsActivity. The upload
 * tests start from SubmitFixture.assignedAndSynced, stop the server so queued uploads fail, and
 * then wait on SubmitFixture.until, which idles the main looper and sleeps until a condition
 * holds. The server field is shared with stopServer, so the server a test last stored is stopped
 * after it.
 */
package com.britetix.android.forms;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.presentation.activities.MainActivity;
import com.britetix.android.forms.presentation.activities.SettingsActivity;
import com.britetix.android.forms.presentation.adapters.SubmissionsListAdapter;
import com.britetix.android.forms.presentation.viewmodels.SubmissionsModel;
import com.britetix.android.forms.util.SubmissionHistoryCache;
import com.daimajia.swipe.SwipeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

import static com.britetix.android.forms.SubmitFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * RecordingJobScheduler is installed as a shadow for every test here, and native graphics mode
 * gives views and bitmaps real drawing code under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubmissionsTabTest {

    private StandInServer server;

    @After
    public void stopServer() {
        // historyKeepsTheDaysSetInSettings and emptyViewFollowsTheUploadQueue both leave this
        // null; the latter stops its own server.
        if (server != null) {
            server.stop();
        }
    }

    /** The row of the submission in the tab's list, laid out. */
    private static View row(RecyclerView list, Submission submission) {
        // Matches idToServer against the adapter's models and asks the list for the holder at that
        // position. The list gives a holder only for a laid-out position, which is why the second
        // lookup waits for layout first.
        List<SubmissionsModel> models = ((SubmissionsListAdapter) list.getAdapter()).models;
        for (int i = 0; i < models.size(); i++) {
            if (submission.getIdToServer().equals(models.get(i).getIdToServer())) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row for " + submission.getIdToServer());
    }

    @Test
    public void failedUploadsAreRetriedOrRemovedFromTheTab() throws Exception {
        server = assignedAndSynced();
        // The port is kept so the server can come back where the device already sends requests.
        // Stopping it now makes both uploads below fail.
        int port = server.port();
        server.stop();
        Submission retried = filled(104, "/feedback/name", "Ann", "/feedback/rating", "3");
        Submission removed = filled(104, "/feedback/name", "Bo", "/feedback/rating", "1");
        FormStore.getInstance().queueForUpload(retried);
        FormStore.getInstance().queueForUpload(removed);
        // Both must have been tried against the stopped server before the tab opens, so both show
        // as failed rows.
        until("failed", () -> retried.getState() == Submission.State.UPLOAD_FAILED
                && removed.getState() == Submission.State.UPLOAD_FAILED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.bottomBar.selectTabWithId(R.id.submissions_tab);
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        until("listed", () -> list.getChildCount() == 2);
        // Back on line (the sync the main screen started found it down).
        server = StandInServer.start(port, server.receivedDir().getParentFile());
        View retryRow = row(list, retried);
        ((SwipeLayout) retryRow.findViewById(R.id.swipe_layout)).open(SwipeLayout.DragEdge.Left);
        // The left edge must be swiped open to reveal the retry action.
        retryRow.findViewById(R.id.retry_swipe_action).performClick();
        delivered(retried);
        SubmissionsListAdapter adapter = (SubmissionsListAdapter) list.getAdapter();
        // Its row is now the history entry.
        until("history row", () -> adapter.getItemCount() == 2 && adapter.getModelByIdToServer(retried.getIdToServer()) != null
                && adapter.getModelByIdToServer(retried.getIdToServer()).getUploadState() == Submission.State.SAVED);
        // The delivered submission was also written to the history cache under its server id.
        assertNotNull(new SubmissionHistoryCache(main).getSubmissionModelById(retried.getIdToServer()));

        // The list changed with the retry, so row() would find no holder until the pending layout
        // has run.
        until("laid out", () -> !list.isLayoutRequested());
        View removeRow = row(list, removed);
        ((SwipeLayout) removeRow.findViewById(R.id.swipe_layout)).open(SwipeLayout.DragEdge.Right);
        // Deleting asks for confirmation, which the positive button of the latest dialog gives.
        removeRow.findViewById(R.id.delete_submission_swipe_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing a failed upload moves it back to the saved drafts rather than discarding it.
        until("back in drafts", () -> FormStore.getInstance().getSavedSubmissions(null).contains(removed));
        assertFalse(FormStore.getInstance().getUploadQueue(null).contains(removed));
        // Only the retried submission's history row is left, so the count drops from 2 to 1.
        until("row gone", () -> adapter.getItemCount() == 1 && adapter.getModelByIdToServer(removed.getIdToServer()) == null);
    }

    /** Queued into an empty list, a row hides the empty view; the last one leaving with no history shows it again. */
    @Test
    public void emptyViewFollowsTheUploadQueue() throws Exception {
        // Only the synced forms are needed. With the server stopped, the upload below fails and
        // stays listed.
        assignedAndSynced().stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.bottomBar.selectTabWithId(R.id.submissions_tab);
        // With no queued uploads and no history yet, the tab shows its empty view.
        until("empty", () -> main.findViewById(R.id.empty_view).isShown());
        Submission queued = filled(104, "/feedback/name", "Ann", "/feedback/rating", "3");
        FormStore.getInstance().queueForUpload(queued);
        until("failed", () -> queued.getState() == Submission.State.UPLOAD_FAILED);
        assertFalse(main.findViewById(R.id.empty_view).isShown());
        FormStore.getInstance().removeFromUploadQueue(queued);
        until("empty again", () -> main.findViewById(R.id.empty_view).isShown());
    }

    /** Entries older than the days limit set in Settings leave the history; 0 days keeps none. */
    @Test
    public void historyKeepsTheDaysSetInSettings() {
        Application app = RuntimeEnvironment.getApplication();
        SubmissionHistoryCache history = new SubmissionHistoryCache(app);
        SubmissionsModel yesterday = new SubmissionsModel(), threeDaysAgo = new SubmissionsModel();
        yesterday.setDateSubmitted(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        threeDaysAgo.setDateSubmitted(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)));
        List<SubmissionsModel> both = Arrays.asList(yesterday, threeDaysAgo);
        // With the limit the app starts with, both the one-day and the three-day entry are kept.
        assertEquals(both, history.checkSubmissionHistoryDate(both));

        // With 2 days, only yesterday's entry is inside the limit (1 < 2 < 3 days); with 0, none
        // is.
        for (String days : new String[] {"2", "0"}) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ((EditText) settings.findViewById(R.id.submissionLimitEditText)).setText(days);
            // Saving from the menu stores the typed limit and finishes the screen; the same cache
            // object reads the new value back.
            shadowOf(settings).clickMenuItem(R.id.save);
            assertTrue(settings.isFinishing());
            assertEquals(Integer.parseInt(days), history.getSubmissionHistoryDaysLimit());
            assertEquals(days.equals("2") ? List.of(yesterday) : List.of(), history.checkSubmissionHistoryDate(both));
        }
    }
}
