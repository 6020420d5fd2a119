/*
 * Callback pair: the barcode input closed, or it produced a text value.
 */
package com.britetix.android.forms.presentation.listeners;

/**
 * Activity - BarcodeQrCodeInputFragment
 */
public interface BarcodeTextInputListener {

    void barcodeInputFragmentClosed();

    void saveBarcodeTextInput(String contents);

}
