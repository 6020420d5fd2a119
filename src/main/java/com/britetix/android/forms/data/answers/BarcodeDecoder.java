package com.britetix.android.forms.data.answers;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.questions.BarcodeQuestion;
import com.britetix.android.forms.util.Utils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Vector;

/**
 * Class for decoding barcodes from a camera preview.
 * <p/>
 * All barcode decoding is done in a background thread.
 */
public final class BarcodeDecoder extends Decoder implements Camera.PreviewCallback, Camera.AutoFocusCallback {

    /**
     * Background thread that does the decoding.
     */
    public class DecoderThread extends Thread {
        /**
         * Assigned on the decoder thread inside run(). The constructor waits for it, so frames and
         * destroy() always have it to post through.
         */
        public volatile Handler handler;

        @Override
        public void run() {
            // prepare() must come before the Handler is created, because the Handler binds to this
            // thread's looper. loop() then blocks, running posted decode tasks in order until
            // quit() is called.
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }
    }

    public DecoderThread thread;
    /**
     * Vector's add and remove are synchronized, since listeners are registered from threads other
     * than the decoder thread that calls them.
     */
    public Vector<BarcodeDecoderListener> listeners = new Vector<BarcodeDecoderListener>();
    public int previewWidth;
    public int previewHeight;
    public Rect filterArea;
    /**
     * Consecutive frames that produced no result. It is reset on a successful decode and when
     * auto-focus finishes, and reaching 3 triggers auto-focus.
     */
    public int decodeFailures;
    /**
     * While true, incoming frames are handed straight back to the camera without being decoded.
     */
    public boolean autoFocusUnderway;

    public BarcodeQuestion question;

    /**
     * Reused byte array for receiving PreviewCallback frame data.
     */
    public byte[] buffer;

    /**
     * Second byte array used when rotating the frame data.
     */
    public byte[] rotationBuffer;

    /**
     * Create a BarcodeDecoder for processing preview frames and decoding
     * barcodes.
     *
     * @param question The question.
     */
    public BarcodeDecoder(BarcodeQuestion question) {
        this.question = question;

        // The thread runs from construction onwards, and only destroy() quits its looper.
        thread = new DecoderThread();
        thread.start();
        while (thread.handler == null) {
            Thread.yield();
        }
    }

    /**
     * Add a listener to receive barcode decode results as they happen.
     * <p/>
     * Adds the listener if not null. The listener can be removed by calling
     * removeListener().
     * <p/>
     * Listeners are called from a background thread, so those that need to
     * access the user interface will have to forward the result to the UI
     * thread themselves.
     *
     * @param listener the listener
     */
    public void addListener(BarcodeDecoderListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void configure(android.hardware.Camera camera) {
        android.hardware.Camera.Parameters parameters = camera.getParameters();
        android.hardware.Camera.Size previewSize = parameters.getPreviewSize();
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        filterArea = question.imageFilterArea(previewWidth, previewHeight);
        // The frame size in bytes is rounded up to whole bytes. For example, 640x480 at 12 bits
        // per pixel gives (640*480*12+7)/8 = 460800.
        int bitsPerPixel = ImageFormat
                .getBitsPerPixel(parameters.getPreviewFormat());
        int frameSize = (previewWidth * previewHeight * bitsPerPixel + 7) / 8;
        buffer = new byte[frameSize];
        // This has the same size as buffer, so a rotation can always write into whichever array is
        // not the source.
        rotationBuffer = new byte[frameSize];

        // Only this one buffer is ever queued, so the camera delivers a new frame only after
        // decode() hands it back with addCallbackBuffer.
        camera.setPreviewCallbackWithBuffer(this);
        camera.addCallbackBuffer(buffer);
    }

    /**
     * Decode one frame of camera preview.
     * <p/>
     * If successful, notifies the listeners.
     *
     * @param data   the frame data
     * @param camera the Camera
     */
    public final void decode(byte[] data, android.hardware.Camera camera) {
        try {
            Result result = null;
            if (question.isOneDOnly()) {
                Rect r = filterArea;
                int left = r.left;
                int top = r.top;
                int width = r.width();
                int height = r.height();

                try {
                    result = decode(data, previewWidth, previewHeight, left,
                            top, width, height);
                } catch (Exception e) {
                    // Turning the image 180 degrees mirrors the crop rectangle. For example, with
                    // a preview 640 wide, left 100 and width 200 becomes left 640-200-100 = 340.
                    byte[] rotated = rotate180(data);
                    left = previewWidth - width - left;
                    top = previewHeight - height - top;
                    try {
                        result = decode(rotated, previewWidth, previewHeight, left,
                                top, width, height);
                    } catch (Exception e2) {
                        result = null;
                    }
                }
            } else {
                result = decodeTwoD(data);
            }
            if (result != null) {
                decodeFailures = 0;
                // Listeners are called on the decoder thread.
                for (BarcodeDecoderListener listener : listeners) {
                    listener.decodeSuccessful(result);
                }
            } else {
                decodeFailures += 1;
            }
        } finally {
            // The buffer is re-queued even when decoding throws; otherwise the camera would stop
            // delivering preview frames.
            camera.addCallbackBuffer(buffer);
        }
    }

    /**
     * Decodes a 2D barcode, handling rotation of the camera preview and data
     * buffer.
     * <p/>
     * Since 2D barcode images can be presented at any orientation, we may need
     * to rotate the image and/or make multiple attempts to decode.
     * <p/>
     * The returned result can be from either the original buffer, 'data', or
     * rotationBuffer.
     *
     * @param data raw image data
     * @return the result
     */
    public final Result decodeTwoD(byte[] data) {
        /**
         * These will be swapped each time the image is rotated.
         */
        int width = previewWidth;
        int height = previewHeight;

        Rect r = filterArea;
        int left = r.left;
        int top = r.top;
        int right = r.width();
        int bottom = r.height();

        // cur alternates between the two arrays. data is buffer (onPreviewFrame asserts this), so
        // the first rotation is written into rotationBuffer.
        byte[] cur = data;
        byte[] tmp;

        int i = 0;
        // Each failed attempt turns the image a quarter turn. The three attempts here plus the one
        // after the loop cover 0, 90, 180 and 270 degrees.
        while (i < 3) {
            try {
                return decode(cur, width, height, left, top, right, bottom);
            } catch (Exception e) {
                // The target is always the array not holding cur, so a rotation never reads and
                // writes the same array.
                tmp = cur == buffer ? rotationBuffer : buffer;

                /**
                 * Rotate the luminance data by 90 degrees into the other buffer.
                 */
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {
                        // Pixel (x, y) of the width x height image goes to row x, column
                        // height-1-y of the height x width result, which is a clockwise quarter
                        // turn. For example, with height 2, pixel (0, 0) lands at index 1.
                        tmp[(x + 1) * height - y - 1] = cur[y * width + x];
                    }
                }
                i += 1;
                cur = tmp;

                // The rotated image is height wide and width tall, so the dimensions and the crop
                // values are swapped to match.
                int ti = height;
                height = width;
                width = ti;

                ti = top;
                top = left;
                left = ti;

                ti = bottom;
                bottom = right;
                right = ti;
            }
        }

        try {
            /**
             * Final attempt with the image rotated by 270 degrees.
             */
            return decode(cur, width, height, left, top, right,
                    bottom);
        } catch (Exception e) {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deconfigure(android.hardware.Camera camera) {
        camera.setPreviewCallbackWithBuffer(null);
    }

    /**
     * Destroy the decoder.
     * <p/>
     * Quits the decoder thread's looper and waits for the thread to finish.
     * <p/>
     * After calling destroy, other methods should not be called.
     */
    public void destroy() {
        // A second call returns immediately.
        if (thread == null) {
            return;
        }
        // The quit is posted instead of called directly so that it runs on the decoder thread,
        // after any decode tasks already queued.
        thread.handler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
        try {
            // An interrupt is ignored, and the fields are cleared regardless.
            thread.join();
        } catch (InterruptedException e) {
        }
        thread = null;
        buffer = null;
        rotationBuffer = null;
    }

    /** {@inheritDoc} */
    @Override
    public void onAutoFocus(boolean success, android.hardware.Camera camera) {
        /**
         * Auto-focus has finished, so start counting decode failures afresh.
         */
        decodeFailures = 0;
        // This runs whether or not focusing succeeded.
        autoFocusUnderway = false;
    }

    /** {@inheritDoc} */
    @Override
    public void onPreviewFrame(final byte[] data,
                               final android.hardware.Camera camera) {
        // Frames arriving after destroy() are dropped and not re-queued.
        if (thread == null) {
            return;
        }
        // Only one buffer is ever queued, so every frame must arrive in it.
        Utils.assertTrue(data == buffer);

        if (autoFocusUnderway) {
            // The buffer is handed back so the preview keeps running while focus is in progress.
            camera.addCallbackBuffer(buffer);
            return;
        }
        // Decoding runs on the decoder thread. The buffer is not re-queued until decode()
        // finishes, so the camera cannot overwrite data in the meantime.
        thread.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    decode(data, camera);
                } catch (Exception e) {
                    FormsLog
                            .logErrorLocally("BarcodeDecoder",
                                    "onPreviewFrame", e.getClass().getName()
                                    + " decoding frame data - "
                                    + "camera released on main thread?");
                }
            }
        });
        // This is checked after posting, so it only counts frames decoded before this one. Later
        // frames are skipped until onAutoFocus clears the flag.
        if (decodeFailures >= 3) {
            autoFocusUnderway = true;
            camera.autoFocus(this);
        }
    }

    /**
     * Remove a listener.
     * <p/>
     * Has no effect if the listener is not registered.
     *
     * @param listener the listener
     * @return true if the listener was removed
     */
    public boolean removeListener(BarcodeDecoderListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Rotates the image data 180 degrees into the buffer not holding the source.
     * <p/>
     * Rotating 180 degrees just means reversing the entire buffer.
     *
     * @param src source image data
     * @return reverse order source image data stored in the other buffer
     */
    public final byte[] rotate180(byte[] src) {
        // Picking the array that is not src keeps source and target from being the same array.
        byte[] tmp = src == buffer ? rotationBuffer : buffer;
        for (int i = 0; i < tmp.length; ++i) {
            tmp[i] = src[src.length - i - 1];
        }
        return tmp;
    }

    /**
     * Low level entry point for decoding.
     * <p/>
     * Note this method should only be called on the decoder thread.
     *
     * @param data       the image data
     * @param width      the image width
     * @param height     the image height
     * @param cropLeft   left of the area to decode
     * @param cropTop    top of the area to decode
     * @param cropWidth  width of the area to decode
     * @param cropHeight height of the area to decode
     * @return the decoded barcode
     * @throws com.google.zxing.NotFoundException
     * @throws com.google.zxing.ChecksumException
     * @throws com.google.zxing.FormatException
     */
    public final Result decode(byte[] data, int width, int height, int cropLeft,
                          int cropTop, int cropWidth, int cropHeight)
            throws NotFoundException, ChecksumException, FormatException {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                width, height, cropLeft, cropTop, cropWidth, cropHeight, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        // Throws NotFoundException when no barcode is found. The callers treat any exception as a
        // cue to try the next orientation.
        Result barcode = question.barcodeReader().decode(bitmap);
        return barcode;
    }
}
