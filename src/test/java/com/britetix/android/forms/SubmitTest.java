/*
 * Robolectric tests of sending a form's answers to the server: validation before submit, a picked
 * photo and the XML uploaded from the form screen, a failed upload kept and retried, checks that
 * make the device send a part again, and a form posting to its own URL. Each test starts from
 * SubmitFixture.assignedAndSynced and asserts on what the server stored (read with received) and
 * on the device's API calls (from calls). tail keeps only the last few calls, so the sync traffic
 * before them does not matter.
 */
package com.britetix.android.forms;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.britetix.android.forms.controllers.ImageQuestionController;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.net.BinaryUploadTracker;
import com.britetix.android.forms.presentation.activities.FormCompletionActivity;
import com.britetix.android.forms.util.SubmissionHistoryCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import standin.server.StandInServer;

import static com.britetix.android.forms.SubmitFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubmitTest {

    /**
     * The running server, replaced when a test restarts it, so stopServer stops the latest.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The submit button, then the progress panel's submit. */
    static void submit(FormCompletionActivity form) {
        // The first click only opens the progress panel, whose save button appears after posted
        // work runs, so the wait must come before the second click.
        form.findViewById(R.id.submit).performClick();
        until("progress panel", () -> form.findViewById(R.id.submit_progress_save_button) != null);
        form.findViewById(R.id.submit_progress_save_button).performClick();
    }

    @Test
    public void photoReportIsValidatedUploadedAndDelivered() throws Exception {
        server = assignedAndSynced();
        FormCompletionActivity form = DraftsTest.open(102);
        // Only the subject is answered, so the first submit is refused with the validation error
        // dialog and nothing is queued.
        type(form, "subject", "Boiler room");
        submit(form);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertNotNull(viewWithText(refused.getWindow().getDecorView(), form.getString(R.string.form_completion_validation_error_title)));
        refused.dismiss();
        assertTrue(FormStore.getInstance().getUploadQueue(null).isEmpty());

        // Granted before the gallery tap, which then starts the picker for a result captured
        // below.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageQuestionController photo = (ImageQuestionController) controller(form, "photo");
        photo.galleryIconLayout.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        // A 40 by 30 JPEG is written to the cache and offered through the app's FileProvider,
        // under the package name plus ".provider", so the result carries a content URI.
        File picked = new File(form.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = FileProvider.getUriForFile(form, form.getPackageName() + ".provider", picked);
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The answer is set only after posted work runs, so the test waits for it.
        until("photo", () -> photo.answer.hasAnswer());
        // These stored answer bytes are what the server must receive unchanged.
        byte[] image = Files.readAllBytes(new File(photo.answer.getSavableAnswer()).toPath());
        // Read before the second submit, since the activity finishes once delivery is under way.
        String id = form.submission.getIdToServer();

        submit(form);
        until("delivered", () -> form.isFinishing() && FormStore.getInstance().getUploadQueue(null).isEmpty());
        String[] images = new File(server.receivedDir(), "submission_images").list();
        // Exactly one image reached the server, byte for byte the stored answer, and the XML names
        // it by that file name.
        assertEquals(1, images.length);
        assertArrayEquals(image, Files.readAllBytes(new File(server.receivedDir(), "submission_images/" + images[0]).toPath()));
        String xml = received(server, "submissions/" + id + ".xml");
        assertTrue(xml, xml.contains("<subject>Boiler room</subject>") && xml.contains("imageIdentifier=\"" + images[0] + "\""));
        // A normal delivery in order: image POST, that image's MD5 check, submission POST, then
        // the submissions.xml check.
        assertEquals(List.of("POST submission_images", "GET submission_images/" + images[0] + "/get_md5",
                "POST submissions", "GET submissions.xml"), tail(calls(server), 4));
        assertNotNull(new SubmissionHistoryCache(form).getSubmissionModelById(id));
    }

    /** With the server down the upload fails and stays queued; the next sync's pending work delivers it. */
    @Test
    public void failedUploadStaysQueuedAndIsRetried() throws Exception {
        server = assignedAndSynced();
        // The port is kept and the server stopped, so the first attempt fails; the restarted
        // server uses the same port and data.
        int port = server.port();
        server.stop();
        Submission report = filled(102, "/report/subject", "Pump");
        photo(report, "/report/photo");
        // The report has one file answer, the photo, so the first key of its file map is the
        // image's identifier on the server.
        String image = report.getAnswerFilePathsByIdentifier().keySet().iterator().next();
        FormStore.getInstance().queueForUpload(report);
        until("failed", () -> report.getState() == Submission.State.UPLOAD_FAILED);
        assertTrue(FormStore.getInstance().getUploadQueue(null).contains(report));

        server = StandInServer.start(port, server.receivedDir().getParentFile());
        // Each sync runs the pending server work first.
        FormStore.getInstance().syncWithServer();
        // There is no retryUpload call here, because the sync alone delivers the queued report.
        delivered(report);
        assertEquals(List.of("POST submission_images", "GET submission_images/" + image + "/get_md5",
                "POST submissions", "GET submissions.xml"), tail(calls(server), 4));
        assertTrue(received(server, "submissions/" + report.getIdToServer() + ".xml").contains("<subject>Pump</subject>"));
    }

    /**
     * A check that fails sends its part again on the retry: an image whose MD5 the server does not
     * match is uploaded again, and a submission the delivery check does not find is posted again.
     */
    @Test
    public void failedChecksSendTheirPartAgain() throws Exception {
        server = assignedAndSynced();
        Submission report = filled(102, "/report/subject", "Fan");
        photo(report, "/report/photo");
        String image = report.getAnswerFilePathsByIdentifier().keySet().iterator().next();
        // An earlier attempt left other bytes on the server under this image.
        new File(server.receivedDir(), "submission_images").mkdirs();
        // Other bytes sit under the image's name, and the device is told it already sent the
        // image. The first attempt therefore only checks the MD5, finds a mismatch and fails.
        Files.write(new File(server.receivedDir(), "submission_images/" + image).toPath(), new byte[] {1, 2, 3});
        BinaryUploadTracker.uploadCompleted(image);
        FormStore.getInstance().queueForUpload(report);
        until("failed", () -> report.getState() == Submission.State.UPLOAD_FAILED);
        // The retry uploads the image again, checks it, then posts and checks the submission,
        // giving five calls with the failed check first.
        FormStore.getInstance().retryUpload(report);
        delivered(report);
        assertEquals(List.of("GET submission_images/" + image + "/get_md5", "POST submission_images",
                "GET submission_images/" + image + "/get_md5", "POST submissions", "GET submissions.xml"), tail(calls(server), 5));

        // Posted before a crash, so marked uploaded, but the server never got it.
        Submission lost = filled(102, "/report/subject", "Lost");
        // Marked uploaded, the submission skips its POST and starts with the submissions.xml
        // check, which fails. The retry then posts it and checks again.
        lost.setUploaded(true);
        FormStore.getInstance().queueForUpload(lost);
        until("failed", () -> lost.getState() == Submission.State.UPLOAD_FAILED);
        FormStore.getInstance().retryUpload(lost);
        delivered(lost);
        assertEquals(List.of("GET submissions.xml", "POST submissions", "GET submissions.xml"), tail(calls(server), 3));
    }

    /** Form 104 posts its XML, the photo inlined as base64, to its own URL and then tells the server. */
    @Test
    public void customUrlFormPostsThereAndTellsTheServer() throws Exception {
        server = assignedAndSynced();
        Submission feedback = filled(104, "/feedback/name", "Ann", "/feedback/rating", "2");
        photo(feedback, "/feedback/photo");
        byte[] image = Files.readAllBytes(new File(feedback.getAnswer("/feedback/photo").getSavableAnswer()).toPath());
        FormStore.getInstance().queueForUpload(feedback);
        delivered(feedback);
        String xml = received(server, "custom/0001.xml");
        assertTrue(xml, xml.contains("<name>Ann</name>") && xml.contains("<rating>2</rating>")
                && xml.contains(">" + Base64.getEncoder().encodeToString(image) + "</photo>"));
        // The only device API call at the end is the notice of the custom-URL submission.
        assertEquals(List.of("POST submissions/submitted_to_custom_url"), tail(calls(server), 1));
        String told = received(server, "submitted_to_custom_url.log");
        // The notice's log line carries the URN and the custom submit URL under the server's base
        // URL, tab-separated.
        assertTrue(told, told.contains("\turn:standin:forms:customer-feedback\t" + server.baseUrl() + "/custom/submit"));
        // The image travels inside the XML, so no image upload was made.
        assertFalse(calls(server).contains("POST submission_images"));
    }

    /**
     * Returns the last count entries as a view of the list; subList throws if the list holds
     * fewer.
     */
    static List<String> tail(List<String> list, int count) {
        return list.subList(list.size() - count, list.size());
    }
}
