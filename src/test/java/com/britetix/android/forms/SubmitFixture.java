package com.britetix.android.forms;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britetix.android.forms.controllers.QuestionController;
import com.britetix.android.forms.controllers.TextQuestionControllerBase;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.answers.ExternalFileAnswer;
import com.britetix.android.forms.presentation.activities.FormCompletionActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the drafts, submit, submissions and dispatch tests share: an assigned, synced app and waits. */
final class SubmitFixture {

    /** A fresh stand-in server and an app assigned to QUICK-1000 whose forms are all READY. */
    static StandInServer assignedAndSynced() throws Exception {
        StandInServer server = Harness.startServer(Files.createTempDirectory("submit").toFile());
        Harness.assign(server);
        Harness.sync();
        until("forms ready", () -> {
            Harness.runServerWork();
            for (long id = 101; id <= 104; id++) {
                if (findForm(id) == null || findForm(id).getState() != Form.State.READY) {
                    return false;
                }
            }
            return true;
        });
        return server;
    }

    static Form findForm(long id) {
        for (Form form : FormStore.getInstance().liveForms) {
            if (form.getIdentifier() == id) {
                return form;
            }
        }
        return null;
    }

    /** A new submission of the form, as the form screen makes it, with answers given as path, savable text. */
    static Submission filled(long formId, String... pathsAndValues) throws Exception {
        Submission submission = new Submission(findForm(formId), RuntimeEnvironment.getApplication(), true, null);
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            submission.getAnswer(pathsAndValues[i]).parseAnswer(pathsAndValues[i + 1]);
        }
        return submission;
    }

    /** Gives the image answer at the path a small JPEG, as a photo taken would. */
    static void photo(Submission submission, String path) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ((ExternalFileAnswer) submission.getAnswer(path)).parseAnswer(RuntimeEnvironment.getApplication(), jpeg.toByteArray());
    }

    /** Waits until the submission has left the upload queue, delivered. */
    static void delivered(Submission submission) {
        until("delivered", () -> !FormStore.getInstance().getUploadQueue(null).contains(submission));
    }

    /** The device calls the server received, in order, as "METHOD path after the device". */
    static List<String> calls(StandInServer server) throws IOException {
        List<String> calls = new ArrayList<>();
        for (String line : Files.readAllLines(new File(server.receivedDir(), "requests.log").toPath())) {
            String path = line.split(" ")[2].replaceFirst("\\?.*", "");
            if (path.startsWith("/api/v2/devices/")) {
                calls.add(line.split(" ")[1] + " " + path.replaceFirst("/api/v2/devices/[^/]+/", ""));
            }
        }
        return calls;
    }

    static String received(StandInServer server, String path) throws IOException {
        return new String(Files.readAllBytes(new File(server.receivedDir(), path).toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (background threads, AsyncTasks), failing after 15 s. */
    static void until(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Time moves on too, so posted work such as a list's next layout runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static QuestionController controller(FormCompletionActivity activity, String identifier) {
        for (QuestionController controller : activity.getControllers()) {
            if (controller.getQuestionIdentifier().equals(identifier)) {
                return controller;
            }
        }
        throw new AssertionError("no question " + identifier);
    }

    /** Types into a text question as the user would. */
    static void type(FormCompletionActivity activity, String identifier, String text) {
        ((TextQuestionControllerBase) controller(activity, identifier)).getEditText().setText(text);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the text as the user would: the nearest view around it that listens for clicks. */
    static void tap(View root, String text) {
        View view = viewWithText(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first visible view under root showing exactly this text. */
    static View viewWithText(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
