/*
 * Robolectric tests of signing a web client in with a QR code. Each test starts a server under a
 * temporary folder, grants the camera permission, taps the settings screen's authenticate button
 * and sizes the scanner's camera surface. scan() draws a generated code into the decoder's preview
 * buffer, delivers it as one camera frame, waits for work to reach RecordingJobScheduler and then
 * runs the server's work. Results are judged from the server's request log and the dialog the
 * activity shows.
 */
package com.britetix.android.forms;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.Rect;

import com.britetix.android.forms.presentation.activities.SettingsActivity;
import com.britetix.android.forms.presentation.activities.WebAuthActivity;
import com.britetix.android.forms.presentation.util.QRDecoder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web-app sign-in from a QR code seen by the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class WebAuthTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so no server files carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private WebAuthActivity auth;

    /** Settings' button opens the scanner; the camera's surface comes up as the system would bring it. */
    @Before
    public void openScanner() throws Exception {
        server = Harness.startServer(folder.newFolder("server"));
        Harness.assign(server);
        // The permission is granted before the button is clicked, so it is already held when the
        // scanner activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // setup() drives the activity through create, start and resume, so its views exist for
        // findViewById.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.authenticateWebClientButton).performClick();
        // The cast throws ClassCastException if the click started any other activity.
        auth = (WebAuthActivity) Harness.startNextActivity();
        auth.cameraView.surfaceCreated(auth.cameraView.getHolder());
        // Robolectric creates no real surface, so the holder callbacks are called by hand with a
        // 640 by 480 opaque surface.
        auth.cameraView.surfaceChanged(auth.cameraView.getHolder(), PixelFormat.OPAQUE, 640, 480);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Shows the QR code to the camera: one preview frame (luminance plane first) through the decoder, then the server work. */
    private void scan(String text) throws Exception {
        QRDecoder decoder = auth.decoder;
        Rect area = decoder.filterArea;
        // The code is encoded at exactly the filter area's size, so each matrix cell maps to one
        // luminance byte inside that area.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, area.width(), area.height());
        // Every byte starts white, so anything the QR matrix does not mark reads as background.
        Arrays.fill(decoder.buffer, (byte) 0xFF);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // The luminance plane is row-major with previewWidth bytes per row. For
                    // example, with previewWidth 640, area.left 100 and area.top 50, cell (2, 3)
                    // lands at (50 + 3) * 640 + 100 + 2 = 34022, and that byte is set to black.
                    decoder.buffer[(area.top + y) * decoder.previewWidth + area.left + x] = 0;
                }
            }
        }
        // The shadow camera hands the buffer to the preview callback as if the camera had produced
        // this frame.
        shadowOf(auth.cameraView.camera).invokePreviewCallback(decoder.buffer);
        // This polls at most 500 times, 10 ms apart (about 5 s), until RecordingJobScheduler holds
        // work. If none arrives, the loop ends without failing and the server work still runs.
        for (int i = 0; i < 500 && RecordingJobScheduler.work.isEmpty(); i++) {
            Thread.sleep(10);
        }
        Harness.runServerWork();
    }

    private String dialogText() {
        // The dialog must be showing before its text is read; otherwise the assertion fails here.
        assertTrue(auth.alertDialog.isShowing());
        StringWriter text = new StringWriter();
        Harness.text(auth.alertDialog.getWindow().getDecorView(), new PrintWriter(text));
        return text.toString();
    }

    private String sent() throws Exception {
        // The whole log is read as one string in the platform charset. A missing log file makes
        // readAllBytes throw NoSuchFileException.
        return new String(Files.readAllBytes(new File(server.receivedDir(), "requests.log").toPath()));
    }

    @Test
    public void aCodeTheServerIssuedSignsIn() throws Exception {
        String code = server.issueWebCode(null);
        scan(code);
        // The log text is the failure message, so a failed check shows what the server received.
        assertTrue(sent(), sent().contains("authenticate_web_client"));
        assertTrue(dialogText(), dialogText().contains(auth.getString(R.string.web_auth_success_dialog_title)));
    }

    /** Another code is refused and the screen says so; Retry scans again, and an issued code then signs in. */
    @Test
    public void anyOtherCodeIsRefusedAndRetryScansAgain() throws Exception {
        scan("not-issued-by-the-server");
        assertTrue(dialogText(), dialogText().contains(auth.getString(R.string.web_auth_failed_dialog_title)));

        // After the positive button is clicked, idling the main looper runs the work the click
        // posted before the next frame is scanned.
        auth.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        scan(server.issueWebCode(null));
        assertTrue(dialogText(), dialogText().contains(auth.getString(R.string.web_auth_success_dialog_title)));
    }
}
