/*
 * ButterKnife binding that fills each @BindView field of LocationQuestionController from an
 * inflated layout by resource id, and sets every one back to null on unbind. ButterKnife.bind
 * creates it in onCreateQuestionView, and one instance serves one bound view. The controller's
 * null checks on description, location, closeButton and locationIconLayout cover the period after
 * unbind.
 */
package com.britetix.android.forms.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.views.MapGridView;
import com.google.android.gms.maps.MapView;
import com.mikepenz.iconics.view.IconicsImageView;

public class LocationQuestionController_ViewBinding implements Unbinder {

    /**
     * Set to null by unbind; this also marks the binding as used up.
     */
    public LocationQuestionController target;

    /**
     * Each lookup fails immediately, with an error naming the field given in its string argument,
     * when the id is missing from the layout. findRequiredViewAsType also casts the view to the
     * declared field type.
     */
    @UiThread
    public LocationQuestionController_ViewBinding(
            LocationQuestionController target, View source) {
        this.target = target;

        target.description =
                Utils.findRequiredViewAsType(source, R.id.locationDescription, "field 'description'",
                        TextView.class);
        target.location =
                Utils.findRequiredViewAsType(source, R.id.locationLayout, "field 'location'",
                        LinearLayout.class);
        target.mapLayout =
                Utils.findRequiredViewAsType(source, R.id.map_layout, "field 'mapLayout'",
                        RelativeLayout.class);
        target.mapView =
                Utils.findRequiredViewAsType(source, R.id.map_view, "field 'mapView'",
                        MapView.class);
        target.progressCircle =
                Utils.findRequiredViewAsType(source, R.id.location_progress_circle, "field 'progressCircle'",
                        ProgressBar.class);
        // Looked up without a cast, because the mapContainer field is declared as a plain View.
        target.mapContainer =
                Utils.findRequiredView(source, R.id.map_container, "field 'mapContainer'");
        target.closeButton =
                Utils.findRequiredViewAsType(source, R.id.location_close_button, "field 'closeButton'",
                        IconicsImageView.class);
        target.latitude =
                Utils.findRequiredViewAsType(source, R.id.latitude, "field 'latitude'",
                        TextView.class);
        target.longitude =
                Utils.findRequiredViewAsType(source, R.id.longitude, "field 'longitude'",
                        TextView.class);
        target.accuracy =
                Utils.findRequiredViewAsType(source, R.id.accuracy, "field 'accuracy'",
                        TextView.class);
        target.arrow =
                Utils.findRequiredViewAsType(source, R.id.arrow, "field 'arrow'",
                        ImageView.class);
        target.mapPreview =
                Utils.findRequiredViewAsType(source, R.id.map_preview, "field 'mapPreview'",
                        MapGridView.class);
        target.fetchingLocation =
                Utils.findRequiredViewAsType(source, R.id.fetching_location, "field 'fetchingLocation'",
                        ViewGroup.class);
        target.locationError =
                Utils.findRequiredViewAsType(source, R.id.location_error, "field 'locationError'",
                        ViewGroup.class);
        target.locationDetails =
                Utils.findRequiredViewAsType(source, R.id.location_details, "field 'locationDetails'",
                        ViewGroup.class);
        target.locationStatus =
                Utils.findRequiredViewAsType(source, R.id.location_status, "field 'locationStatus'",
                        ViewGroup.class);
        target.locationIconLayout =
                Utils.findRequiredViewAsType(source, R.id.location_icon_layout, "field 'locationIconLayout'",
                        ViewGroup.class);
    }

    /**
     * A second call throws IllegalStateException, because target is already null by then.
     */
    @Override
    @CallSuper
    public void unbind() {
        LocationQuestionController target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target before the fields means a repeated unbind fails at the guard and never
        // reaches half-cleared fields.
        this.target = null;

        // Nulling every field lets go of the inflated views, so the controller no longer holds the
        // discarded layout.
        target.description = null;
        target.location = null;
        target.mapLayout = null;
        target.mapView = null;
        target.progressCircle = null;
        target.mapContainer = null;
        target.closeButton = null;
        target.latitude = null;
        target.longitude = null;
        target.accuracy = null;
        target.arrow = null;
        target.mapPreview = null;
        target.fetchingLocation = null;
        target.locationError = null;
        target.locationDetails = null;
        target.locationStatus = null;
        target.locationIconLayout = null;
    }
}
