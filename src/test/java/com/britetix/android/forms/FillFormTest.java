/*
 * Tests of form 101's plain question types, answered through FormCompletionActivity's views as a
 * user would answer them. @Before starts and syncs the server, waits until the form is ready,
 * opens the activity with the intent from Utils.getFormCompletionIntent, and keeps its submission
 * for checks. Helpers find a question controller by identifier, type into its edit text, or click
 * the view that shows a given text or hint, each idling the main looper so posted work runs before
 * the asserts. The static startAssignedAndSynced and readyForm are also used by
 * ExpressionRulesTest.
 */
package com.britetix.android.forms;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.britetix.android.forms.controllers.QuestionController;
import com.britetix.android.forms.controllers.TextQuestionControllerBase;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.presentation.activities.FormCompletionActivity;
import com.britetix.android.forms.presentation.activities.SelectQuestionActivity;
import com.britetix.android.forms.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plain question types: form 101 "Site inspection" from the stand-in server, opened in
 * FormCompletionActivity as a tap on the forms list opens it, answered through its views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class FillFormTest {

    private StandInServer server;
    private FormCompletionActivity activity;
    private Submission submission;

    @Before
    public void openForm101() throws Exception {
        server = startAssignedAndSynced();
        // A plain Activity serves only as the context for building the intent.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        activity = Robolectric.buildActivity(FormCompletionActivity.class,
                Utils.getFormCompletionIntent(list, readyForm(101).getSqlKey())).setup().get();
        submission = activity.submission;
    }

    /** The stand-in server, and the app joined to QUICK-1000 and synced with it, in UTC. */
    static StandInServer startAssignedAndSynced() throws Exception {
        // UTC default, so the "+0000" times and formatted times expected by the tests do not
        // depend on the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Server files go in a fresh temporary directory for each run.
        StandInServer server = Harness.startServer(Files.createTempDirectory("fill").toFile());
        Harness.assign(server);
        Harness.sync();
        return server;
    }

    /**
     * Polls every 20 ms for up to 20 seconds, calling Harness.runServerWork on each pass before
     * looking the form up again; it fails with the form id once the deadline passes.
     */
    static Form readyForm(long id) throws InterruptedException {
        Form form = null;
        // Keeps looping while the form is missing or present but not yet READY.
        for (long end = System.currentTimeMillis() + 20000; form == null || form.getState() != Form.State.READY; Thread.sleep(20)) {
            assertTrue("form " + id + " not ready", System.currentTimeMillis() < end);
            Harness.runServerWork();
            form = FormStore.getInstance().findFormById(id);
        }
        return form;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void textAndNumberQuestionsTakeWhatIsTyped() throws Exception {
        type("inspector", "Ann Lee");
        type("email", "ann@example.com");
        type("phone", "+44 20 7946 0000");
        type("access_code", "s3cret");
        type("age_of_site", "60");
        type("area_m2", "12.5");
        assertEquals("Ann Lee", answer("inspector"));
        assertEquals("ann@example.com", answer("email"));
        assertEquals("+44 20 7946 0000", answer("phone"));
        assertEquals("s3cret", answer("access_code"));
        assertEquals("60", answer("age_of_site"));
        assertEquals("12.5", answer("area_m2"));
        // form_ref holds its initial answer and its edit text is disabled, so it cannot be typed
        // into.
        assertEquals("INS-2024", answer("form_ref"));
        assertFalse(editText("form_ref").isEnabled());
        // age_band is calculated from age_of_site, device from the expression language's device id.
        assertEquals("old", answer("age_band"));
        assertEquals(FormsApplication.deviceId(), answer("device"));
    }

    @Test
    public void booleanAndInlineSelectsDriveConditions() throws Exception {
        View notes = controller("damage_notes").getView();
        // damage_notes stays hidden until has_damage is answered Yes.
        assertEquals(View.GONE, notes.getVisibility());
        click(controller("has_damage").getView(), "Yes");
        assertEquals("true", answer("has_damage"));
        // Cleared from outside the control, a tap on Yes selects Yes again.
        controller("has_damage").clear.performClick();
        // Idles so the change from the clear button reaches the model before the answer is read.
        ShadowLooper.idleMainLooper();
        assertNull(answer("has_damage"));
        click(controller("has_damage").getView(), "Yes");
        assertEquals("true", answer("has_damage"));
        assertEquals(View.VISIBLE, notes.getVisibility());
        // Answering Yes also makes area_m2 required.
        assertTrue(controller("area_m2").getAnswer().isRequiredFromUser());
        type("inspector", "Ann Lee");
        // The title of damage_notes includes the inspector's answer, so it changes after the name
        // is typed.
        assertEquals("Damage notes by Ann Lee", submission.getAnswer("/inspection/damage_notes").getTitle());

        View hazards = controller("hazards").getView();
        click(controller("weather").getView(), "Sunny");
        assertEquals("sunny", answer("weather"));
        // Sunny hides hazards and Storm shows it again.
        assertEquals(View.GONE, hazards.getVisibility());
        click(controller("weather").getView(), "Storm");
        assertEquals("storm", answer("weather"));
        assertEquals(View.VISIBLE, hazards.getVisibility());
        click(hazards, "Ice");
        click(hazards, "Lightning");
        // Each tap on a multi-select option adds it, and the saved answer joins the values with
        // commas.
        assertEquals("ice,lightning", answer("hazards"));
    }

    @Test
    @Config(qualifiers = "small")
    public void selectQuestionActivityPicksAnOptionFromReferenceData() throws Exception {
        View part = controller("part").getView();
        click(part, "Select an option");
        SelectQuestionActivity select = (SelectQuestionActivity) Harness.startNextActivity();
        ShadowLooper.idleMainLooper();
        ListView list = select.listView;
        // populateItems creates the list's child views so find can search them.
        shadowOf(list).populateItems();
        list.performItemClick(find(list, "Bracket"), 1, 1);
        // A single select finishes its activity on the first tap and writes the code, not the
        // label shown.
        assertTrue(select.isFinishing());
        assertEquals("P-200", answer("part"));
        ShadowLooper.idleMainLooper();
        assertTrue(shown(part).contains("Bracket"));

        // Multi-select: taps toggle, done writes the answer.
        click(controller("hazards").getView(), "Select options");
        select = (SelectQuestionActivity) Harness.startNextActivity();
        ShadowLooper.idleMainLooper();
        shadowOf(select.listView).populateItems();
        click(select.listView, "Ice");
        click(select.listView, "Wind");
        click(select.listView, "Ice");
        // The second tap on Ice removed it again, and nothing is written until doneButton is
        // pressed.
        assertNull(answer("hazards"));
        select.doneButton.performClick();
        assertEquals("wind", answer("hazards"));
        ShadowLooper.idleMainLooper();
        assertTrue(shown(controller("hazards").getView()).contains("Wind"));
    }

    @Test
    public void pickersSetDateTimeAndDateTime() throws Exception {
        click(controller("visit_date").getView(), "Select a date");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 2 is March and the saved value has month 03.
        date.updateDate(2024, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2024-03-15", answer("visit_date"));
        assertTrue(shown(controller("visit_date").getView()).contains("Mar 15, 2024"));
        controller("visit_date").clear.performClick();
        assertNull(answer("visit_date"));

        click(controller("arrival_time").getView(), "Select a time");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("09:30:00+0000", answer("arrival_time"));

        click(controller("next_visit").getView(), "Select a date and time");
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January; after the date, confirming opens a time dialog, and the answer is
        // written only when that is confirmed too.
        date.updateDate(2031, 0, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2031-01-02T14:05:00+0000", answer("next_visit"));
        assertTrue(shown(controller("next_visit").getView()).contains("Jan 2, 2031 at 2:05 PM"));
    }

    /** On a small screen every select is a field that opens SelectQuestionActivity, with its error under it. */
    @Test
    @Config(qualifiers = "small")
    public void missingRequiredOrBrokenConstraintShowsItsErrorAndStopsTheSubmit() throws Exception {
        type("inspector", "A name that is far longer than forty characters");
        type("age_of_site", "250");
        type("email", "not-an-email");
        // An invalid form opens an alert instead of finishing; its negative button closes it and
        // leaves the errors shown under each field.
        submit();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("At most 40 characters", error("inspector"));
        assertEquals("This answer is not valid", error("age_of_site"));
        assertEquals("An answer is required", error("visit_date"));
        assertEquals("Enter a valid email address", error("email"));
        assertEquals("An answer is required", error("part"));
        assertFalse(activity.isFinishing());
        // Nothing is queued for upload while the form is invalid.
        assertTrue(FormStore.getInstance().getUploadQueue(null).isEmpty());

        // Errors follow the answers once shown; a valid form is queued for upload.
        type("inspector", "Ann Lee");
        type("age_of_site", "20");
        type("email", "ann@example.com");
        controller("visit_date").getAnswer().parseAnswer("2024-03-15");
        controller("part").getAnswer().parseAnswer("P-200");
        // An empty answer fails its constraint too: next_visit must be in the future.
        controller("next_visit").getAnswer().parseAnswer("2099-01-01T09:00:00+0000");
        // Advances the main looper by 100 ms so tasks posted with a delay run before the errors
        // are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNull(error("inspector"));
        assertNull(error("age_of_site"));
        assertNull(error("part"));
        submit();
        // The upload starts at once on its own thread, so the form is done once the server holds it.
        SubmitFixture.until("submitted", () -> activity.isFinishing() && FormStore.getInstance().getUploadQueue(null).isEmpty()
                && new File(server.receivedDir(), "submissions").list() != null);
    }

    /**
     * A submit takes two taps, the submit button and then the save button of the submit progress
     * view, each followed by idling the looper.
     */
    private void submit() {
        activity.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.submit_progress_save_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when the validation text is hidden, so a null means the field currently has no
     * error.
     */
    private String error(String identifier) {
        TextView view = controller(identifier).validationTextView;
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Linear search through the activity's controllers; a missing identifier fails the test with
     * its name.
     */
    private QuestionController controller(String identifier) {
        for (QuestionController controller : activity.getControllers()) {
            if (controller.getQuestionIdentifier().equals(identifier)) {
                return controller;
            }
        }
        throw new AssertionError("no question " + identifier);
    }

    private String answer(String identifier) {
        return controller(identifier).getAnswer().getSavableAnswer();
    }

    private TextView editText(String identifier) {
        return ((TextQuestionControllerBase) controller(identifier)).getEditText();
    }

    /**
     * Sets the text directly, then idles so work posted by the change runs before the caller
     * checks anything.
     */
    private void type(String identifier, String text) {
        editText(identifier).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view showing this text (or hint), or its nearest ancestor that takes clicks. */
    private static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no view shows " + text, view != null);
        // Walks up from the matched view to the first ancestor with a click listener, stopping at
        // the root when the parent is no longer a View.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects every text the view tree shows through Harness.text, so callers can test with
     * contains.
     */
    private static String shown(View view) {
        StringWriter text = new StringWriter();
        Harness.text(view, new PrintWriter(text));
        return text.toString();
    }

    /**
     * Depth-first search that skips views that are not VISIBLE along with all their children, and
     * returns the first TextView whose text or hint equals the given text exactly.
     */
    private static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText())
                || text.contentEquals(String.valueOf(((TextView) root).getHint())))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
