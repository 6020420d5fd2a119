/*
 * A SurfaceView that shows a live preview from the device camera and hands the camera to a
 * Decoder. The surface callbacks drive the camera: creation only sets a flag, each surface change
 * stops and restarts the feed, and destruction stops it. startFeed opens the camera, applies
 * preview size and focus, lets the decoder configure it and starts the preview. stopFeed undoes
 * these steps in reverse and releases the camera. A decoder must be set before the surface is
 * ready, because both start and stop call it.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.answers.Decoder;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CameraFeedView extends SurfaceView implements SurfaceHolder.Callback
{
    public Decoder decoder;
    // True between surfaceCreated and surfaceDestroyed; startFeed does nothing outside that
    // window.
    public boolean surfaceIsCreated;
    // The open camera, or null while the feed is stopped; released here in stopFeed or after a
    // failed start.
    public Camera camera;
    // Torch state requested through toggleFlashAsLight.
    public boolean flashIsOn;

    public CameraFeedView(final Context context)
    {
        this(context, null, 0);
    }

    public CameraFeedView(final Context context, final AttributeSet attributes)
    {
        this(context, attributes, 0);
    }

    public CameraFeedView(final Context context, final AttributeSet attributes, final int defStyle)
    {
        super(context, attributes, defStyle);

        final SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public Camera getCamera()
    {
        return camera;
    }

    // Returns true if the package manager reports a camera flash. Otherwise it checks the open
    // camera. It returns false with no camera, no parameters or no current flash mode, and false
    // when the supported list is empty or holds only off. Any other list, such as off plus torch,
    // gives true.
    public boolean hasFlashAsLight(final Context context)
    {
        final PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return true;
        }

        if (camera == null) {
            return false;
        }

        final Camera.Parameters parameters = camera.getParameters();
        if (parameters == null || parameters.getFlashMode() == null) {
            return false;
        }

        final List<String> flashModes = parameters.getSupportedFlashModes();
        boolean flashable = true;
        if (flashModes == null || flashModes.isEmpty()) {
            flashable = false;
        } else if (flashModes.size() == 1) {
            if (flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                flashable = false;
            }
        }

        return flashable;
    }

    public void setDecoder(final Decoder decoder)
    {
        this.decoder = decoder;
    }

    public boolean startFeed()
    {
        // Returns true without acting when the surface does not exist yet or a camera is already
        // open; in the first case the start happens on the next surfaceChanged.
        if (!surfaceIsCreated || camera != null) {
            return true;
        }

        try {
            camera = Camera.open();
            camera.setPreviewDisplay(getHolder());
            configureCameraParameters();
            decoder.configure(camera);
            camera.startPreview();
            return true;
        } catch (final Exception e) {
            FormsLog.logError(getContext(), "CameraFeedView", "startFeed", e);
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }

        return false;
    }

    public void stopFeed()
    {
        if (camera == null) {
            return;
        }

        // The preview stops before the decoder lets go of the camera, and the camera is released
        // last.
        camera.stopPreview();
        decoder.deconfigure(camera);
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder)
    {
        surfaceIsCreated = true;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder,
                               final int format,
                               final int width,
                               final int height)
    {
        // Restarting picks up the new surface; the first call after surfaceCreated finds no
        // camera, so only the start takes effect.
        stopFeed();
        startFeed();
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder)
    {
        stopFeed();
        surfaceIsCreated = false;
    }

    public void toggleFlashAsLight(final Context context)
    {
        if (camera == null) {
            return;
        }

        try {
            final Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                return;
            }

            final List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes != null) {
                // Turns on the first torch mode the camera supports. With no torch mode, flashIsOn
                // stays false, but the parameters are still written back.
                if (!flashIsOn) {
                    for (String flashMode : supportedFlashModes) {
                        if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                            parameters.setFlashMode(flashMode);
                            flashIsOn = true;
                            break;
                        }
                    }
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    flashIsOn = false;
                }
            }

            camera.setParameters(parameters);
        } catch (final Exception e) {
            FormsLog.logError(context, CameraFeedView.class.getName(), "toggleFlashAsLight", e);
        }
    }

    // Picks the supported preview size whose pixel count is nearest 640 x 600 = 384000. For
    // example, between 640x480 (off by 76800) and 800x600 (off by 96000) it keeps 640x480, and
    // ties keep the earlier size. Auto focus is set only if it is listed. Requires an open camera
    // and a non-empty size list.
    public final void configureCameraParameters()
    {
        final Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            return;
        }

        final List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        Camera.Size optimalSize = previewSizes.get(0);
        for (int i = 1; i < previewSizes.size(); i++) {
            final Camera.Size size = previewSizes.get(i);
            final int delta = size.width * size.height - (640 * 600);
            final int optimalDelta = optimalSize.width * optimalSize.height - (640 * 600);
            if (Math.abs(delta) < Math.abs(optimalDelta)) {
                optimalSize = size;
            }
        }
        parameters.setPreviewSize(optimalSize.width, optimalSize.height);

        final List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            for (final String focusMode : focusModes) {
                if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {
                    parameters.setFocusMode(focusMode);
                    break;
                }
            }
        }

        camera.setParameters(parameters);
    }
}
