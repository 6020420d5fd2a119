package com.britetix.android.forms.data.expressions;

import android.location.Location;

/**
 * Defines a component capable of delivering GPS location data
 */
public interface LocationValue extends Value {

    /**
     * Latitude and Longitude treat a null result as no location.
     */
    Location getLocationValue();

}
