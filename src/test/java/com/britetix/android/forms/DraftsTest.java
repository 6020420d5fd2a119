/*
 * Robolectric tests of draft handling and form restoration. Drafts are saved with a description,
 * listed on MainActivity's drafts tab, reopened, submitted or deleted through the swipe actions of
 * a list row, and saved while the tab is already showing. A third test rebuilds an active form
 * from its saved instance state after the autosaver and form store are reset, as a new process
 * would find them. Each test starts the StandInServer through SubmitFixture's assignedAndSynced
 * and keeps it in a field so the @After method can stop it. The open and build helpers start
 * FormCompletionActivity with the form's SQL key as its intent extra.
 */
package com.britetix.android.forms;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.SubmissionAutoSaver;
import com.britetix.android.forms.data.answers.RepeatAnswer;
import com.britetix.android.forms.data.answers.StringAnswer;
import com.britetix.android.forms.controllers.TextQuestionControllerBase;
import com.britetix.android.forms.presentation.activities.FormCompletionActivity;
import com.britetix.android.forms.presentation.activities.MainActivity;
import com.daimajia.swipe.SwipeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.server.StandInServer;

import static com.britetix.android.forms.SubmitFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftsTest {

    /**
     * Stays null until a test assigns it, so stopServer checks for null in case a test fails
     * before starting the server.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Drives the activity through its whole creation lifecycle with setup and returns the running
     * instance.
     */
    static FormCompletionActivity open(long formId) {
        return build(formId).setup().get();
    }

    /**
     * Returns the controller without running any lifecycle, so a caller can choose setup() or
     * setup(state) with a saved Bundle, as activeFormIsRestoredAfterRestart does.
     */
    static ActivityController<FormCompletionActivity> build(long formId) {
        return Robolectric.buildActivity(FormCompletionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FormCompletionActivity.class).putExtra(FormCompletionActivity.INTENT_EXTRA_FORM_SQL_KEY, findForm(formId).getSqlKey()));
    }

    @Test
    public void draftIsSavedReopenedAndSwipedToSubmit() throws Exception {
        server = assignedAndSynced();
        FormCompletionActivity form = open(104);
        type(form, "name", "Ann Lee");
        tap(form.getWindow().getDecorView(), "Excellent");
        // With answers typed but not saved, back shows unsavedLayout instead of finishing, and the
        // next assertion depends on that.
        form.onBackPressed();
        assertEquals(View.VISIBLE, form.unsavedLayout.getVisibility());
        form.saveButton.performClick();
        form.optionalDescriptionEditText.setText("North site");
        // The description typed here becomes the row text on the drafts tab, which the wait below
        // looks for.
        form.saveWithDescriptionButton.performClick();
        // Saving finishes the activity; until polls the condition rather than asserting it at
        // once.
        until("saved", form::isFinishing);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.bottomBar.selectTabWithId(R.id.drafts_tab);
        until("drafts listed", () -> viewWithText(main.mainContent, "North site") != null);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Clears earlier started intents so the wait below can only be satisfied by the activity
        // that the row click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        list.getChildAt(0).findViewById(R.id.form_item_layout).performClick();
        until("draft opened", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        FormCompletionActivity reopened = (FormCompletionActivity) Harness.startNextActivity();
        assertEquals("Ann Lee", ((TextQuestionControllerBase) controller(reopened, "name")).getEditText().getText().toString());
        reopened.onBackPressed();
        // An unchanged reopened draft finishes at once on back, and no active submission is left
        // behind to compete with the swipe submit below.
        assertTrue(reopened.isFinishing());
        assertFalse(FormStore.getInstance().hasActiveSubmission());

        SwipeLayout swipe = list.getChildAt(0).findViewById(R.id.swipe_layout);
        swipe.open(SwipeLayout.DragEdge.Left);
        list.getChildAt(0).findViewById(R.id.submit_draft_swipe_action).performClick();
        // A successful swipe submit moves the bottom bar to tab position 3, the submissions tab.
        until("submissions tab", () -> main.bottomBar.getCurrentTabPosition() == 3);
        // Form 104 posts to its custom URL on the stand-in server (received/custom).
        until("uploaded", () -> new File(server.receivedDir(), "custom").list() != null
                && FormStore.getInstance().getUploadQueue(null).isEmpty());
        // Once uploaded, the draft is no longer among the saved submissions.
        assertTrue(FormStore.getInstance().getSavedSubmissions(null).isEmpty());
        String xml = received(server, "custom/0001.xml");
        // The XML is passed as the failure message so a mismatch shows what was sent; the option
        // tapped as Excellent is expected to be saved as the value 3.
        assertTrue(xml, xml.contains("<name>Ann Lee</name>") && xml.contains("<rating>3</rating>"));
    }

    /** A draft that does not validate is not queued by the swipe; deleting one asks first. */
    @Test
    public void invalidDraftIsNotSubmittedAndDeletingAsksFirst() throws Exception {
        server = assignedAndSynced();
        // Only the name is answered, so the draft lacks the rating the form needs and fails
        // validation.
        Submission draft = filled(104, "/feedback/name", "No rating");
        FormStore.getInstance().saveSubmission(draft);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.bottomBar.selectTabWithId(R.id.drafts_tab);
        // Without a description the row shows the form's title, which the wait looks for.
        until("listed", () -> viewWithText(main.mainContent, "Customer feedback") != null);
        View row = ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0);

        ((SwipeLayout) row.findViewById(R.id.swipe_layout)).open(SwipeLayout.DragEdge.Left);
        row.findViewById(R.id.submit_draft_swipe_action).performClick();
        // The swipe submit on an invalid draft opens an error dialog; the negative button closes
        // it, and the queue is then checked to be empty.
        AlertDialog invalid = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(viewWithText(invalid.getWindow().getDecorView(), form(R.string.form_completion_validation_error_title)));
        invalid.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(FormStore.getInstance().getUploadQueue(null).isEmpty());

        ((SwipeLayout) row.findViewById(R.id.swipe_layout)).open(SwipeLayout.DragEdge.Right);
        row.findViewById(R.id.delete_draft_swipe_action).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms that a new dialog opened, and the count check shows nothing is deleted before
        // the user confirms.
        assertNotSame(invalid, confirm);
        assertEquals(1, FormStore.getInstance().getSavedSubmissions(null).size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // empty_view is shown only after the list has no rows left.
        until("deleted", () -> FormStore.getInstance().getSavedSubmissions(null).isEmpty()
                && main.findViewById(R.id.empty_view).isShown());
        // A draft saved while the tab is shown leaves it when deleted.
        Submission later = filled(104, "/feedback/name", "Later");
        // Saved straight to FormStore while the tab is visible, so the list must react to the
        // store and not to a tab switch.
        FormStore.getInstance().saveSubmission(later);
        until("added", () -> !main.findViewById(R.id.empty_view).isShown());
        // Deleted through FormStore rather than the swipe action, so the row has to leave as a
        // result of the store change.
        FormStore.getInstance().deleteSavedSubmission(later);
        until("row gone", () -> ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 0
                && main.findViewById(R.id.empty_view).isShown());
    }

    /** The text a question's field shows. */
    private static String shown(FormCompletionActivity form, String identifier) {
        // Reads the R.id.input TextView of the question's view, the formatted text the user sees,
        // such as a readable date rather than the saved value.
        return ((TextView) controller(form, identifier).getView().findViewById(R.id.input)).getText().toString();
    }

    /**
     * Resolves a string resource in the application context, so expected text follows the app's
     * own strings.
     */
    private static String form(int string) {
        return RuntimeEnvironment.getApplication().getString(string);
    }

    /**
     * The active form comes back after the app restarts with what it held: typed answers, the
     * initial answers of its definition, and a repeat's rows as they are after one was deleted.
     * Rebuilt from its saved state, each field shows its own answer.
     */
    @Test
    public void activeFormIsRestoredAfterRestart() throws Exception {
        server = assignedAndSynced();
        ActivityController<FormCompletionActivity> opened = build(101).setup();
        FormCompletionActivity form = opened.get();
        type(form, "inspector", "Kim");
        type(form, "email", "kim@example.com");
        // Set on the model with parseAnswer rather than through a picker; the rebuilt field is
        // later expected to show it formatted.
        form.submission.getAnswer("/inspection/visit_date").parseAnswer("2024-03-15");
        RepeatAnswer items = (RepeatAnswer) form.submission.getAnswer("/inspection/items");
        for (String name : new String[] {"Gasket", "Bolt", "Valve"}) {
            // Each pass adds a row and then names it at childCount - 1; after the first add
            // childCount is 1, so the name goes to items[0].
            items.addAnswer();
            ((StringAnswer) form.submission.getAnswer("/inspection/items[" + (items.childCount() - 1) + "]/name")).setAnswer(name);
        }
        // The autosaver's SharedPreferences are keyed by answer path, so the waits below can read
        // each row's name directly.
        SharedPreferences kept = SubmissionAutoSaver.getStore(form).preferences;
        // Writing happens in the background, so the test polls until the third row's name is
        // stored.
        until("rows saved", () -> "Valve".equals(kept.getString("/inspection/items[2]/name", null)));
        // Removing row 0 shifts the next row to index 0 and the last to index 1, so the items[2]
        // keys must disappear from the store.
        items.deleteAnswer(0);
        until("deletion saved", () -> !kept.contains("/inspection/items[2]/name")
                && "Bolt".equals(kept.getString("/inspection/items[0]/name", null)));

        Bundle state = new Bundle();
        // Captures the instance state the system would keep before the process is killed.
        opened.saveInstanceState(state);
        // A new process: no saver, no store, the form store loaded again from the database.
        SubmissionAutoSaver.instance.stopBackgroundSaving();
        SubmissionAutoSaver.instance = null;
        SubmissionAutoSaver.store = null;
        FormStore.createInstance(RuntimeEnvironment.getApplication());
        // Waits for the recreated store to finish loading before the activity is rebuilt.
        until("loaded", () -> !FormStore.getInstance().isLoading());
        // Rebuilt from the Bundle, each field must show its own answer rather than a neighbour's.
        FormCompletionActivity rebuilt = build(101).setup(state).get();
        assertEquals("Kim", shown(rebuilt, "inspector"));
        assertEquals("kim@example.com", shown(rebuilt, "email"));
        assertEquals("Mar 15, 2024", shown(rebuilt, "visit_date"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Starting MainActivity is expected to reopen the active form, and startNextActivity
        // builds that started FormCompletionActivity.
        Robolectric.buildActivity(MainActivity.class).setup();
        FormCompletionActivity restored = (FormCompletionActivity) Harness.startNextActivity();
        Submission submission = restored.submission;
        assertEquals("Kim", submission.getAnswer("/inspection/inspector").getSavableAnswer());
        assertEquals("kim@example.com", submission.getAnswer("/inspection/email").getSavableAnswer());
        // form_ref was never set by the test, so its value comes from the form definition's
        // initial answer.
        assertEquals("INS-2024", submission.getAnswer("/inspection/form_ref").getSavableAnswer());
        RepeatAnswer rows = (RepeatAnswer) submission.getAnswer("/inspection/items");
        assertEquals(2, rows.childCount());
        assertEquals("Bolt", submission.getAnswer("/inspection/items[0]/name").getSavableAnswer());
        // qty was never set for this row, so "1" is the row's initial answer and survived the
        // deletion and restart.
        assertEquals("1", submission.getAnswer("/inspection/items[0]/qty").getSavableAnswer());
        assertEquals("Valve", submission.getAnswer("/inspection/items[1]/name").getSavableAnswer());
    }
}
