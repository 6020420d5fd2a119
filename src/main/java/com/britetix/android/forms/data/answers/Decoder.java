package com.britetix.android.forms.data.answers;

import android.hardware.Camera;

/**
 * Base class for all decoders (Barcode, Image).
 */
public abstract class Decoder {

    /**
     * Perform one-time configuration of the decoder.
     * <p/>
     * This generally involves adding one or more preview buffers to the Camera
     * and setting the preview callback.
     *
     * @param camera Camera param is the camera that is being opened.
     */
    public abstract void configure(android.hardware.Camera camera);

    /**
     * Reverses the damage done by configure().
     *
     * @param camera the Camera
     */
    public abstract void deconfigure(android.hardware.Camera camera);
}
