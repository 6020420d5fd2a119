/*
 * Draws the slide-indicator dots as image views inside an inflated LinearLayout, white for the
 * selected slide and grey for the rest. newInstance must run first because it sets the context and
 * layout that initialize uses. initialize builds one dot per slide and selects the first. The
 * colour setters ignore their argument and redraw the current selection from the fixed drawables.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.britetix.android.forms.R;
import com.github.paolorotolo.appintro.IndicatorController;

import java.util.ArrayList;
import java.util.List;

public class CustomIndicatorController implements IndicatorController {
    public static final int DEFAULT_COLOR = 1;

    public LinearLayout mDotLayout;
    public int mSlideCount;
    public Context mContext;
    /**
     * Remembered so that the colour setters can redraw the same selection.
     */
    public int mCurrentposition;
    public List<ImageView> mDots;


    public CustomIndicatorController() {
    }

    @Override
    public void initialize(int slideCount) {
        mDots = new ArrayList<>();
        mSlideCount = slideCount;

        // Each dot starts grey and is added both to the layout and to mDots, so list index i is
        // slide i.
        for (int i = 0; i < slideCount; i++) {
            ImageView dot = new ImageView(mContext);
            dot.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.indicator_dot_grey));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mDotLayout.addView(dot, params);
            mDots.add(dot);
        }
        // With slideCount 0 no dots exist, and selectPosition's loop does nothing.
        selectPosition(0);
    }

    @Override
    public View newInstance(@NonNull Context context) {
        mContext = context;
        mDotLayout = (LinearLayout) View.inflate(context, R.layout.default_indicator, null);
        return mDotLayout;
    }

    @Override
    public void selectPosition(int index) {
        mCurrentposition = index;
        for (int i = 0; i < mSlideCount; i++) {
            // For example, with 3 slides and index 1 the dots become grey, white, grey.
            int drawableId = i == index ? R.drawable.indicator_dot_white : R.drawable.indicator_dot_grey;
            Drawable drawable = ContextCompat.getDrawable(mContext, drawableId);
            mDots.get(i).setImageDrawable(drawable);
        }
    }

    @Override
    public void setSelectedIndicatorColor(int color) {
        // The colour value is not used; the dots keep their drawable colours.
        selectPosition(mCurrentposition);
    }

    @Override
    public void setUnselectedIndicatorColor(int color) {
        selectPosition(mCurrentposition);
    }
}
