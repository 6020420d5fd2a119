package com.britetix.android.forms.presentation.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;

import androidx.core.content.ContextCompat;

public class AnimationUtils {

    /**
     * Build an animation from the Device Logos which represent Loading.
     *
     * @param context The android context.
     * @return An AnimationDrawable with animation frames and duration times.
     */
    public static AnimationDrawable getDeviceMagicLoadingAnimation(Context context) {
        AnimationDrawable animation = new AnimationDrawable();

        // Frames come from drawables named dm_loading_40 through dm_loading_50 inclusive, so
        // eleven frames at 20 ms each, about 220 ms per cycle.
        for (int index = 40; index <=50; index++) {
            int id = context.getResources().getIdentifier("dm_loading_" + index, "drawable",
                context.getPackageName());

            animation.addFrame(ContextCompat.getDrawable(context, id), 20);
        }

        return animation;
    }
}
