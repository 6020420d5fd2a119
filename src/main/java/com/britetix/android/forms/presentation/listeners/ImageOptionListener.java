/*
 * Two no-argument callbacks, one for each image source: camera or gallery.
 */
package com.britetix.android.forms.presentation.listeners;

/**
 * Fragment - InputImageFragment
 */
public interface ImageOptionListener {

    void cameraButtonClicked();

    void galleryButtonClicked();

}
