/*
 * Routes reportFullyDrawn calls through an Impl chosen once, in the static initializer, from the
 * running SDK level. Level 21 and up gets LollipopImpl, 19 to 20 gets KitKatImpl, and anything
 * older gets BaseImpl, which does nothing. Callers use the static reportFullyDrawn, which
 * delegates to IMPL.
 */
package com.britetix.android.forms.presentation.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

public final class ActivityCompatUtil {

    public interface Impl {
        void reportFullyDrawn(Activity activity);
    }

    public static final class BaseImpl implements Impl {

        @Override
        public void reportFullyDrawn(Activity activity) {

        }
    }

    public static final class KitKatImpl implements Impl {

        @Override
        @TargetApi(19)
        public void reportFullyDrawn(Activity activity) {
            // Any SecurityException from the platform call is swallowed, so the caller's flow
            // continues.
            try {
                activity.reportFullyDrawn();
            } catch (SecurityException ignored) {

            }
        }
    }

    public static final class LollipopImpl implements Impl {

        @Override
        @TargetApi(19)
        public void reportFullyDrawn(Activity activity) {
            try {
                activity.reportFullyDrawn();
            } catch (SecurityException ignored) {

            }
        }
    }

    /**
     * Public and non-final, so other code can replace the chosen implementation after the class
     * loads.
     */
    public static Impl IMPL;

    static {
        if (Build.VERSION.SDK_INT >= 21) {
            IMPL = new LollipopImpl();
        } else if (Build.VERSION.SDK_INT >= 19) {
            IMPL = new KitKatImpl();
        } else {
            IMPL = new BaseImpl();
        }
    }

    public static void reportFullyDrawn(Activity activity) {
        IMPL.reportFullyDrawn(activity);
    }
}
