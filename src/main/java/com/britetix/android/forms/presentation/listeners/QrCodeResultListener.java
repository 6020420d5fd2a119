package com.britetix.android.forms.presentation.listeners;

import com.google.zxing.Result;

/**
 * Class to listen for callback from the QrCodeReader
 */
public interface QrCodeResultListener {
    /**
     * Receives the decoded result when a QR code read succeeds.
     */
    void decodeSuccessful(Result result);

    /**
     * Called when the QR code could not be decoded.
     */
    void decodeFailed();
}
