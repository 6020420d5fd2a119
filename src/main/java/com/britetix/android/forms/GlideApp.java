package com.britetix.android.forms;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The entry point that Glide's annotation processor would generate from an AppGlideModule; the
 * app only needs its request manager.
 */
public final class GlideApp {

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
