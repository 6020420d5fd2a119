/*
 * Positions form pages horizontally on tablets, either fanning them out as an overlapping stack or
 * centring a single page on the screen. A pager calls transformPage for each page. The shared
 * fields overlapFactor, isSwiped, initialForm and animateSingleForm choose which branch runs, and
 * that branch also resets them, so the setters must be called before the next transform pass. In
 * portrait, each stacked page's raw shift is pushed to weakly held ShiftValueListeners, and
 * scalePage reports completion through OnScalePageCompletedListener.
 */
package com.britetix.android.forms.presentation.views;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.britetix.android.forms.presentation.listeners.OnScalePageCompletedListener;
import com.britetix.android.forms.presentation.listeners.ShiftValueListener;
import com.britetix.android.forms.util.KotlinUtils;
import com.britetix.android.forms.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StackTransformer {

    public int numberOfStacked;
    public float overlapFactor;
    public float defaultOverlapFactor;
    public Activity context;
    public List<WeakReference<ShiftValueListener>> valueListeners;
    public OnScalePageCompletedListener onScalePageCompletedListener;
    /**
     * These boxed flags are unboxed in transformPage, so they must not be set to null.
     */
    public Boolean initialForm = false;
    public Boolean animateSingleForm = false;
    public Boolean isSwiped = false;

    public StackTransformer(int numberOfStacked, float overlapFactor, Activity context) {
        this.numberOfStacked = numberOfStacked;
        this.overlapFactor = overlapFactor;
        this.context = context;
        // This is computed once, so the stored default reflects the orientation at construction
        // time, while the resets in transformPage and updateOverlayFactor re-read the current
        // orientation.
        this.defaultOverlapFactor = DEFAULT_SWIPE_OVERLAY_FACTOR();
    }

    public int DEFAULT_SWIPE_OVERLAY_FACTOR() {
        if (Utils.isPortrait(context)) {
            return 40;
        } else {
            return 80;
        }
    }
    public float getDefaultOverlapFactor() {
        return defaultOverlapFactor;
    }

    public void setNumberOfStacked(int numberOfStacked) {
        this.numberOfStacked = numberOfStacked;
    }

    public void setOverlapFactor(float overlapFactor) {
        this.overlapFactor = overlapFactor;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public void setOnScalePageCompletedListener(
            OnScalePageCompletedListener onScalePageCompletedListener) {
        this.onScalePageCompletedListener = onScalePageCompletedListener;
    }

    public void setRedraw(boolean redraw) {
    }

    @Deprecated
    public void addValueListener(ShiftValueListener listener) {
        if (valueListeners == null) {
            valueListeners = new ArrayList<WeakReference<ShiftValueListener>>();
        }
        // There is no duplicate check, so adding the same listener twice notifies it twice.
        valueListeners.add(new WeakReference<ShiftValueListener>(listener));
    }

    public void scalePage(View view) {
        // scaleXBy adds 1 to the current scale, so a page at scale 1 grows to 2. The listener
        // field is read only when the animation ends, so a listener set in the meantime is the one
        // notified.
        view.animate().scaleXBy(1f).scaleYBy(1f).withEndAction(new Runnable() {
            @Override
            public void run() {
                OnScalePageCompletedListener listener = onScalePageCompletedListener;
                if (listener != null) {
                    listener.onScaleCompleted();
                }
            }
        });
    }

    public void updateValueListeners(float shift) {
        if (!Utils.isPortrait(context)) {
            // Listeners are only notified in portrait orientation.
            return;
        }

        if (valueListeners == null) {
            return;
        }
        for (WeakReference<ShiftValueListener> listener : valueListeners) {
            ShiftValueListener l = listener.get();
            if (l != null) {
                // The cast truncates toward zero, so a shift of -78.9 is reported as -78.
                l.result((int) shift);
            }
        }
    }

    /**
     * Shifts the page horizontally according to its position in the stack;
     * an initial or single form is centred on the screen instead.
     * Only applies on tablets.
     * @param page Current page from pager
     * @param position position within pager
     */
    public void transformPage(View page, float position) {
        boolean isTablet = KotlinUtils.isTablet(context);
        if (!isTablet) return;
        int pageWidth = page.getWidth();
        if (!initialForm && numberOfStacked != 1) {
            // With 3 pages and an overlapFactor of 160, stackSize is 3*160*0.325/2 = 78. Position
            // 1 then lands at 160 - 78 = 82, or at 160 while swiping, because start is then 0.
            float stackSize = (numberOfStacked * overlapFactor * 0.325F) / 2.0F;
            float start = (this.isSwiped) ? 0F : stackSize;
            float nextItemVisibleOffset = position * overlapFactor - start;
            float currentItemOffset = 0F;
            float cummulativeXShift = currentItemOffset + nextItemVisibleOffset;

            if (!isSwiped) {
                updateValueListeners(cummulativeXShift);
            }
            // The front page stays at 0, even though its raw shift (-78 in the example above) has
            // already been sent to listeners.
            if (position == 0) {
                cummulativeXShift = 0F;
            }
            page.animate().setInterpolator(new AccelerateDecelerateInterpolator()).translationX(cummulativeXShift);
            // Reaching the last stacked position ends a pass: the overlap returns to the
            // orientation default times the multiplier (40*4 = 160 in portrait), and the swipe
            // flag is cleared.
            if (position == numberOfStacked - 1) {
                overlapFactor = DEFAULT_SWIPE_OVERLAY_FACTOR() * multiplier();
                isSwiped = false;
            }
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            // This centres the page: a 1200 px screen and an 800 px page give a shift of 200.
            int shift = (screenWidth - pageWidth) / 2;
            if (animateSingleForm) {
                page.animate().translationX(shift);
            } else {
                page.setTranslationX(shift);
            }
            // Both flags are one-shot and are cleared after a single centring.
            initialForm = false;
            animateSingleForm = false;
        }
    }

    public int multiplier() {
        if (Utils.isPortrait(context)) {
            return 4;
        } else {
            return 6;
        }
    }

    /**
     * Marks whether the stack is currently being swiped.
     *
     * @param mSwiped true while swiping
     */
    public void setSwiped(Boolean mSwiped) {
        isSwiped = mSwiped;
    }

    /**
     * Resets the overlap factor to the default for the current orientation.
     */
    public void updateOverlayFactor() {
        // This is the same value transformPage applies after the last stacked page.
        overlapFactor = DEFAULT_SWIPE_OVERLAY_FACTOR() * multiplier();
    }

    /**
     * When true, the next call to transformPage centres the page on the screen.
     * @param initialForm whether the page is the initial form
     */
    public void setInitialForm(Boolean initialForm) {
        this.initialForm = initialForm;
    }

    /**
     * Sets whether centring a single form on the screen is animated.
     * @param mAnimateSingleForm true to animate, false to move immediately
     */
    public void setAnimateSingleForm(Boolean mAnimateSingleForm) {
        this.animateSingleForm = mAnimateSingleForm;
    }
}
