/*
 * Holds a single process-wide Otto Bus and wraps register and unregister so that failures are
 * caught instead of thrown. Otto rejects registering the same object twice and unregistering one
 * that was never registered. Here those errors are swallowed and logged at most.
 */
package com.britetix.android.forms.presentation.events;

import android.util.Log;

import com.squareup.otto.Bus;

public final class BusProvider {
    public static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }

    public static void register(Object object) {
        try {
            getInstance().register(object);
        } catch (Exception e) {
            // The stack trace is written only when ERROR logging is enabled for this tag.
            // Otherwise the exception is dropped silently.
            if (Log.isLoggable(BusProvider.class.getSimpleName(), Log.ERROR)) {
                Log.e(BusProvider.class.getSimpleName(), Log.getStackTraceString(e));
            }
        }
    }

    public static void unregister(Object object) {
        try {
            getInstance().unregister(object);
        } catch (Exception e) {
            if (Log.isLoggable(BusProvider.class.getSimpleName(), Log.ERROR)) {
                Log.e(BusProvider.class.getSimpleName(), Log.getStackTraceString(e));
            }
        }
    }
}
