/*
 * Drives BarcodeDecoder under Robolectric. start builds a decoder for a barcode question and
 * configures it on a shadow camera with a 640x480 preview. frame paints a code into the decoder's
 * own buffer, delivers it through the shadow preview callback, and blocks until the decoder's
 * handler has handled it. The tests cover thread shutdown, autofocus after repeated failed frames,
 * a code turned sideways, and filtering by barcode type.
 */
package com.britetix.android.forms;

import android.graphics.Rect;
import android.hardware.Camera;

import com.britetix.android.forms.data.answers.BarcodeDecoder;
import com.britetix.android.forms.data.questions.BarcodeQuestion;
import com.britetix.android.forms.data.questions.ProtoQuestion;
import com.britetix.android.forms.presentation.util.QRDecoder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Camera frames through BarcodeDecoder as the preview delivers them: NV21, the luminance plane
 * first, 640x480 as CameraFeedView picks it.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeDecoderTest {

    /**
     * The decoder's listener adds results and the test thread reads them, so they are kept in a
     * synchronized Vector.
     */
    private final List<Result> results = new Vector<>();
    private Camera camera;
    private BarcodeDecoder decoder;

    /**
     * barcodeType becomes the question's barcode type attribute: null in most tests, "1D" in one.
     * The preview size is set before configure so the decoder is configured for a 640x480 frame.
     */
    private ShadowCamera start(String barcodeType) throws InterruptedException {
        ProtoQuestion proto = new ProtoQuestion("tag", "/report/tag");
        proto.addExtraAttribute(BarcodeQuestion.BARCODE_TYPE_ATTRIBUTE_NAME, barcodeType);
        decoder = new BarcodeDecoder(new BarcodeQuestion(proto));
        decoder.addListener(results::add);
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        decoder.configure(camera);
        return shadowOf(camera);
    }

    /**
     * Destroys the decoder each test created, so its thread does not outlive the test.
     */
    @After
    public void tearDown() {
        decoder.destroy();
    }

    /** Delivers a frame holding the code drawn black on white over the scan area, and waits for its decode. */
    private void frame(ShadowCamera shadow, BitMatrix code) throws InterruptedException {
        // The buffer is a row-major luminance plane previewWidth wide, and code pixel (x, y) is
        // placed at the scan area's top-left plus (x, y). For example, with left 10, top 20 and
        // width 640, code pixel (1, 2) lands at index 22*640+11 = 14091.
        Rect area = decoder.filterArea;
        // Filling with 255 makes the whole frame white and wipes any code left from an earlier
        // frame; a null code therefore gives a blank frame.
        Arrays.fill(decoder.buffer, (byte) 255);
        for (int y = 0; code != null && y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    decoder.buffer[(area.top + y) * decoder.previewWidth + area.left + x] = 0;
                }
            }
        }
        shadow.invokePreviewCallback(decoder.buffer);
        CountDownLatch decoded = new CountDownLatch(1);
        // The latch runnable is posted to the decoder's handler after the frame, so it only runs
        // once that handler has worked through the work queued before it.
        decoder.thread.handler.post(decoded::countDown);
        decoded.await();
    }

    @Test
    public void decodersDestroyedAtOnceStopTheirThreads() {
        decoder = new BarcodeDecoder(new BarcodeQuestion(new ProtoQuestion("tag", "/report/tag")));
        Thread thread = decoder.thread;
        decoder.destroy();
        assertFalse(thread.isAlive());
        // The web sign-in's scanner.
        QRDecoder qr = new QRDecoder();
        // The same check is repeated for QRDecoder's thread.
        thread = qr.thread;
        qr.destroy();
        assertFalse(thread.isAlive());
    }

    @Test
    public void emptyFramesAskForFocusThenAQrCodeIsRead() throws Exception {
        ShadowCamera shadow = start(null);
        // Three blank frames count three failures but do not yet ask for focus; the fourth failed
        // frame is the one that requests autofocus.
        for (int i = 0; i < 3; i++) {
            frame(shadow, null);
        }
        assertTrue(results.isEmpty());
        assertEquals(3, decoder.decodeFailures);
        assertFalse(shadow.hasRequestedAutoFocus());
        frame(shadow, null);
        assertTrue(shadow.hasRequestedAutoFocus());
        // While focusing, frames go straight back to the camera undecoded.
        frame(shadow, new QRCodeWriter().encode("WO-123", BarcodeFormat.QR_CODE, 300, 300));
        assertTrue(results.isEmpty());
        // A successful focus callback resets the failure count, and the next frame carrying the
        // code is then decoded.
        shadow.invokeAutoFocusCallback(true, camera);
        assertEquals(0, decoder.decodeFailures);
        frame(shadow, new QRCodeWriter().encode("WO-123", BarcodeFormat.QR_CODE, 300, 300));
        assertEquals("WO-123", results.get(0).getText());
    }

    @Test
    public void aCodeHeldSidewaysIsReadByTurningTheFrame() throws Exception {
        ShadowCamera shadow = start(null);
        BitMatrix upright = new Code128Writer().encode("SIDE-9", BarcodeFormat.CODE_128, 120, 400);
        // sideways is the transpose of upright: pixel (x, y) moves to (y, x), so the bars that ran
        // top to bottom now run left to right in a 400x120 matrix.
        BitMatrix sideways = new BitMatrix(400, 120);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 120; x++) {
                if (upright.get(x, y)) {
                    sideways.set(y, x);
                }
            }
        }
        frame(shadow, sideways);
        assertEquals(1, results.size());
        assertEquals("SIDE-9", results.get(0).getText());
    }

    @Test
    public void aOneDimensionalQuestionIgnoresQrCodes() throws Exception {
        // With the "1D" type the QR frame yields no result, while the following Code 128 frame is
        // read.
        ShadowCamera shadow = start("1D");
        frame(shadow, new QRCodeWriter().encode("WO-123", BarcodeFormat.QR_CODE, 200, 200));
        assertTrue(results.isEmpty());
        frame(shadow, new Code128Writer().encode("ASSET-42", BarcodeFormat.CODE_128, 400, 200));
        assertEquals("ASSET-42", results.get(0).getText());
    }
}
