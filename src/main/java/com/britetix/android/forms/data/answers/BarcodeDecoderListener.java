package com.britetix.android.forms.data.answers;

import com.google.zxing.Result;

/**
 * Listener for successful barcode decodes.
 */
public interface BarcodeDecoderListener {

    /**
     * A barcode has been successfully captured.
     *
     * @param result the barcode result
     */
    public void decodeSuccessful(Result result);
}
