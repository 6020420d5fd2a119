/*
 * Reads barcodes from camera preview frames with ZXing. configure sizes one reusable frame buffer
 * and a centered crop square, and registers this object for buffered preview callbacks. Each frame
 * arriving in onPreviewFrame is posted to a private looper thread, where decode tries four
 * orientations, tells every listener about success or failure, and hands the buffer back to the
 * camera. After three failed frames in a row it starts an autofocus and skips frames until
 * onAutoFocus clears the flag. destroy stops the looper thread, after which frames are ignored.
 */
package com.britetix.android.forms.presentation.util;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.answers.Decoder;
import com.britetix.android.forms.presentation.listeners.QrCodeResultListener;
import com.britetix.android.forms.util.Utils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Vector;

public final class QRDecoder extends Decoder implements Camera.PreviewCallback, Camera.AutoFocusCallback {

    /**
     * Count of failed frames in a row. It is reset by a successful decode and when autofocus ends,
     * and at three or more onPreviewFrame starts an autofocus.
     */
    public int decodeFailures;
    /**
     * Set just before camera.autoFocus and cleared in onAutoFocus. While it is set, frames go
     * straight back to the camera without being decoded.
     */
    public boolean autoFocusUnderway;

    public int previewWidth;
    public int previewHeight;
    /**
     * The only array queued with the camera for frames. rotationBuffer is a same-size second
     * array, so decodeTwoD can rotate pixels from one array into the other.
     */
    public byte[] buffer;
    public byte[] rotationBuffer;
    /**
     * Centered square crop that ZXing searches, with a side of 90% of the shorter preview edge.
     */
    public Rect filterArea;

    public Vector<QrCodeResultListener> listeners = new Vector<>();

    public QRDecoder() {
        // The thread field initializer runs before this constructor body, so thread is already
        // built when it is started here. Frames and destroy() post through its handler.
        thread.start();
        // Spins until the looper thread has published its handler, because onPreviewFrame and
        // destroy call thread.handler without a null check.
        while (thread.handler == null) {
            Thread.yield();
        }
    }

    public void addListener(QrCodeResultListener listener) {
        // Null listeners are dropped so the notify loops in decode never call through null.
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    public void configure(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        Camera.Size previewSize = params.getPreviewSize();
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;

        int minEdge = Math.min(previewWidth, previewHeight);
        // Example for a 640x480 preview: minEdge 480, edge 432, left (640-432)/2 = 104, top
        // (480-432)/2 = 24, so the crop is (104, 24, 536, 456).
        int edge = minEdge * 9 / 10;
        int roiLeft = (previewWidth - edge) / 2;
        int roiTop = (previewHeight - edge) / 2;
        filterArea = new Rect(roiLeft, roiTop, roiLeft + edge, roiTop + edge);

        int previewBPP = ImageFormat.getBitsPerPixel(params.getPreviewFormat());
        // Bits per pixel rounded up to whole bytes. For a 12-bit format such as NV21 at 640x480,
        // this gives 640*480*12/8 = 460800 bytes.
        int previewSizeBytes = (previewWidth * previewHeight * previewBPP + 7) / 8;
        buffer = new byte[previewSizeBytes];
        rotationBuffer = new byte[previewSizeBytes];

        // With buffered callbacks the camera only delivers frames into arrays queued by
        // addCallbackBuffer, so the buffer must be queued here and queued again after every frame.
        camera.setPreviewCallbackWithBuffer(this);
        camera.addCallbackBuffer(buffer);
    }

    /**
     * Runs on the decoder thread. A null result counts as a failure, and a result resets the
     * failure count. The finally block queues the buffer again even if decoding or a listener
     * throws, since otherwise the camera would get no array and deliver no more frames.
     */
    public final void decode(byte[] data, Camera camera) {
        try {
            Result result = decodeTwoD(data);
            if (result != null) {
                decodeFailures = 0;
                for (QrCodeResultListener listener: listeners) {
                    listener.decodeSuccessful(result);
                }
            } else {
                decodeFailures++;
                for (QrCodeResultListener listener: listeners) {
                    listener.decodeFailed();
                }
            }
        } finally {
            camera.addCallbackBuffer(buffer);
        }
    }

    /**
     * Tries the crop at 0, 90, 180 and 270 degrees. The loop makes three tries, each followed by a
     * clockwise rotation, and one last try follows the loop. Only the width*height luminance bytes
     * are rotated, which is all PlanarYUVLuminanceSource reads.
     */
    public final Result decodeTwoD(byte[] data) {

        int width = previewWidth;
        int height = previewHeight;
        int letfOffset = filterArea.left;
        int topOffset = filterArea.top;
        int dataWidth = filterArea.width();
        int dataHeight = filterArea.height();

        // Any exception from decode, such as NotFoundException when no code is seen, moves on to
        // the next orientation.
        for (int i = 0; i < 3; i++) {
            try {
                return decode(data, width, height, letfOffset, topOffset, dataWidth, dataHeight);
            } catch (Exception e) {
                // rotate and try again
            }

            // Writes into whichever array does not hold the current pixels, so a rotation never
            // reads from its own output. The first pass writes into rotationBuffer, and the second
            // writes back into buffer.
            byte[] temp = data == buffer ? rotationBuffer : buffer;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixel (x, y) moves to column height-1-y of row x in the image that is now
                    // height wide, a clockwise turn. For example, the top-left pixel lands
                    // top-right.
                    temp[x * height + height - y - 1] = data[x + y * width];
                }
            }

            data = temp;

            int tempDim = width;
            width = height;
            height = tempDim;

            // Swaps the crop's left and top, and then its width and height, so the crop window
            // follows the swapped frame axes.
            int tempOffset = letfOffset;
            letfOffset = topOffset;
            topOffset = tempOffset;

            tempDim = dataWidth;
            dataWidth = dataHeight;
            dataHeight = tempDim;
        }

        // try one last time
        try {
            return decode(data, width, height, letfOffset, topOffset,
                    dataWidth, dataHeight);
        } catch (Exception e) {
            // decoding really failed
        }

        // Null only when all four orientations threw.
        return null;
    }

    /**
     * The first two size arguments are the full frame size and the last two are the crop size,
     * which is the order decodeTwoD passes them in. Each call builds a new MultiFormatReader
     * without hints and binarizes with HybridBinarizer.
     */
    public final Result decode(byte[] data, int dataWidth, int dataHeight,
        int letfOffset, int topOffset, int width, int height)
        throws NotFoundException, ChecksumException, FormatException {

        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight,
            letfOffset, topOffset, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        return new MultiFormatReader().decode(bitmap);
    }

    @Override
    public void deconfigure(Camera camera) {
        // Only detaches the callback. The decoder thread and buffers stay until destroy.
        camera.setPreviewCallbackWithBuffer(null);
    }

    public void destroy() {
        if (thread == null) {
            return;
        }
        // The quit request joins the end of the handler queue, so frames posted earlier are still
        // decoded before the looper stops.
        thread.handler.post(new Runnable() {
            @Override
            public void run() {
                // This runs on the decoder thread, so myLooper returns that thread's looper and
                // quitting it lets run() return.
                Looper.myLooper().quit();
            }
        });

        try {
            thread.join();
        } catch (InterruptedException ie) {
            // do nothing
        }
        // After thread is set to null, onPreviewFrame returns at once and a second destroy does
        // nothing.
        thread = null;

        buffer = null;
        rotationBuffer = null;
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        if (thread == null) {
            return;
        }

        // Only one array is ever queued with the camera, so every frame must arrive in it.
        Utils.assertTrue(data == buffer);

        if (autoFocusUnderway) {
            // do not decode while focus is changing, but always hand the buffer
            // back to the camera once it is used
            camera.addCallbackBuffer(buffer);
            return;
        }

        // The buffer is queued again only in decode's finally block, after decoding ends. Until
        // then the camera cannot write a new frame over the pixels being read or rotated.
        thread.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    decode(data, camera);
                } catch (Exception e) {
                    // drop the frame and log locally
                    FormsLog.logErrorLocally("BarcodeDecoder", "onPreviewFrame",
                            e.getClass().getName() +
                                    " decoding frame data - camera released on main thread?");
                }
            }
        });

        // If the decoder is repeatedly failing to find barcodes, then initiate
        // an auto-focus.
        if (decodeFailures >= 3) {
            // The count reflects earlier frames, because the frame just posted may not have been
            // decoded yet. Setting the flag first makes the following frames skip decoding until
            // the focus callback runs.
            autoFocusUnderway = true;
            camera.autoFocus(this);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Runs whether or not focus succeeded, so three more failed frames are needed before the
        // next autofocus.
        decodeFailures = 0;
        autoFocusUnderway = false;
    }

    /**
     * Looper thread that runs the posted decode and quit tasks. The handler is volatile so the
     * constructor's spin loop sees it once run() has made it.
     */
    public class DecoderThread extends Thread {

        public volatile Handler handler;

        @Override
        public void run() {
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }
    }

    /**
     * One thread per decoder. destroy sets it to null and nothing creates a new one, so a
     * destroyed decoder stays inactive.
     */
    public DecoderThread thread = new DecoderThread();

    public boolean removeListener(QrCodeResultListener l) {
        // Returns false when the listener was not registered.
        return listeners.remove(l);
    }
}
