/*
 * Drives one location question in a form: the question's layout is inflated, a tap or the
 * question's auto-resolve setting asks for fine and coarse location permission, and then this
 * object registers as a LocationListener on the GPS or network provider. The first fix is stored
 * in the LocationAnswer and the request is cancelled. An embedded MapView receives the lifecycle
 * calls this controller gets, and its state is saved through a SavedStateRegistry provider keyed
 * by the answer path. updateViews is the single UI refresh that the answer, cancel and request
 * paths end in; a non-null locationManager is read throughout as "a request is in progress".
 */
package com.britetix.android.forms.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.Locator;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.LocationAnswer;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.activities.LocationViewActivity;
import com.britetix.android.forms.presentation.listeners.EventListener;
import com.britetix.android.forms.presentation.views.MapGridView;
import com.britetix.android.forms.util.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.List;

/**
 * A question controller that is configured to collect location answers.
 */
public class LocationQuestionController extends QuestionController
        implements LocationListener, OnMapReadyCallback, ComponentCallbacks, SavedStateRegistry.SavedStateProvider {

    @BindView(R.id.locationDescription)
    public TextView description;

    /**
     * Tappable row that starts the permission check and location request; updateReadonly disables
     * it when the answer is read-only.
     */
    @BindView(R.id.locationLayout)
    public LinearLayout location;

    /**
     * Hidden while there is no answer and no request, and shown once permission is granted.
     */
    @BindView(R.id.map_layout)
    public RelativeLayout mapLayout;

    /**
     * The controller forwards lifecycle calls to this view, so it must be bound before onCreate
     * runs mapView.onCreate.
     */
    @BindView(R.id.map_view)
    public MapView mapView;

    @BindView(R.id.location_progress_circle)
    public ProgressBar progressCircle;

    @BindView(R.id.map_container)
    public View mapContainer;

    /**
     * Stands in for the default clear button (showClearButton returns false) and clears the answer
     * when tapped.
     */
    @BindView(R.id.location_close_button)
    public IconicsImageView closeButton;

    /**
     * The latitude, longitude and accuracy texts are filled only by showMapViews, from the stored
     * answer.
     */
    @BindView(R.id.latitude)
    public TextView latitude;

    @BindView(R.id.longitude)
    public TextView longitude;

    @BindView(R.id.accuracy)
    public TextView accuracy;

    /**
     * Tapping it opens LocationViewActivity through showAnswerOnMap; the listener is attached in
     * onMapReady.
     */
    @BindView(R.id.arrow)
    public ImageView arrow;

    /**
     * Placeholder shown while a fix is pending and hidden once onMapReady shows the real map.
     */
    @BindView(R.id.map_preview)
    public MapGridView mapPreview;

    @BindView(R.id.fetching_location)
    public ViewGroup fetchingLocation;

    /**
     * Made visible by locationFailed and hidden again by showGettingLocationUi.
     */
    @BindView(R.id.location_error)
    public ViewGroup locationError;

    @BindView(R.id.location_details)
    public ViewGroup locationDetails;

    @BindView(R.id.location_status)
    public ViewGroup locationStatus;

    @BindView(R.id.location_icon_layout)
    public ViewGroup locationIconLayout;

    /**
     * Taken from the question's configuration and used once: onCreateQuestionView clears it, so a
     * rebuilt view does not start another request on its own.
     */
    public boolean autoResolve;

    /**
     * Set in onMapReady and nulled in onDestroy; updateViews uses it to choose between a full map
     * redraw and showing the coordinates only.
     */
    @Nullable
    public GoogleMap googleMap;

    // Marks the answer's location on the map, and it must be cleared with
    // each update (otherwise a flurry of pins show up!)
    @Nullable
    public Marker deviceLocationMarker;

    /**
     * Map state restored from the registry; it is passed to mapView.onCreate and then nulled, so
     * it is applied at most once.
     */
    @Nullable
    public Bundle mapViewBundle;

    @NonNull
    public final LocationAnswer answer;

    /**
     * Non-null while a request is outstanding: requestLocation refuses to start a second one, and
     * updateViews then leaves the fetching UI in place.
     */
    @Nullable
    public LocationManager locationManager;

    /**
     * Name of the provider chosen by requestLocation, used to ignore disable and status callbacks
     * from other providers.
     */
    @Nullable
    public String locationProvider;

    /**
     * The application context that ComponentCallbacks were registered on, kept so the same context
     * unregisters them.
     */
    @Nullable
    private Context callbacksContext;

    /**
     * Constructs a new question controller that will collect location answers.
     *
     * @param answer the answer that will be collected by this controller.
     */
    public LocationQuestionController(@NonNull LocationAnswer answer) {
        this.answer = answer;
        // Auto-resolve is read only here, so later changes to the question's setting have no
        // effect on this controller.
        autoResolve = answer.getQuestion().autoResolve();
    }

    @Override
    public void answerChanged(@NonNull Answer answer) {
        super.answerChanged(answer);
        // The answer can change from the location callback, and views must be touched on the UI
        // thread, so the refresh is queued rather than run inline.
        BaseActivity.queueOnUiThread(this::updateViews);
    }

    @Override
    public boolean showClearButton() {
        // The layout's closeButton takes the place of the default clear button.
        return false;
    }

    /**
     * Synchronized on the same lock as the listener callbacks, so a fix arriving during
     * cancellation cannot run at the same time. Nulling locationManager lets a new request start
     * and lets updateViews show the prompt again. A second call finds it null and only refreshes
     * the views.
     */
    public final synchronized void cancelLocationRequest() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
            locationProvider = null;
        }
        updateViews();
    }

    /**
     * Checks fine and coarse permission together. The listener gets true only when both are
     * granted, and false only after the user confirms the denial dialog; a null listener is
     * tolerated.
     */
    public final synchronized void checkLocationPermissions(final EventListener<Boolean> listener) {
        MultiplePermissionsListener permissionlistener =
                new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(
                            List<PermissionRequest> permissions, PermissionToken token) {
                        // Rationale dialog: Yes continues the pending system request, and
                        // cancelling the dialog cancels that request.
                        IconicsDrawable icon =
                                new IconicsDrawable(
                                                requireActivity(), CommunityMaterial.Icon.cmd_crosshairs_gps)
                                        .colorRes(R.color.color_primary)
                                        .sizeDp(20);

                        Utils.getAlertDialogBuilder(requireActivity())
                                .setTitle("Location Permissions Required!")
                                .setMessage(
                                        "Forms currently doesn't have these permission so it can't use your GPS or network to acquire your location.")
                                .setPositiveButton(android.R.string.yes, (dialog, which) -> token.continuePermissionRequest())
                                .setOnCancelListener(dialog -> token.cancelPermissionRequest())
                                .setIcon(icon)
                                .show();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (!report.areAllPermissionsGranted()) {
                            // If either permission is missing, this explains why; the listener's
                            // false result waits until the user presses OK.
                            Utils.getAlertDialogBuilder(requireActivity())
                                    .setTitle("Location Access")
                                    .setMessage(
                                            "Forms needs to access your location to answer questions that include location information.")
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                        if (listener != null) listener.onResult(false);
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            if (listener != null) listener.onResult(true);
                        }
                    }
                };
        Dexter.withActivity(requireActivity())
                .withPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(permissionlistener)
                .check();
    }

    /**
     * Returns early when detached, and then also skips the cancel below.
     */
    public final void locationFailed() {
        if (!isAttachedToView()) {
            return;
        }

        AlertDialog.Builder builder = Utils.getAlertDialogBuilder(requireActivity());
        builder.setTitle(R.string.location_error_title);
        builder.setMessage(R.string.location_error_message);
        builder.setNeutralButton(R.string.location_error_button, null);

        // Cancel runs before the description and error views are set, because its updateViews may
        // reset the description to the resolve prompt and hide the map layout; the lines below
        // then override that with the recapture text and the error state.
        cancelLocationRequest();

        builder.show();

        description.setText(R.string.location_question_recapture);

        locationError.setVisibility(View.VISIBLE);

        progressCircle.setVisibility(View.GONE);
    }

    @Override
    public void onClearClicked() {
        // With the answer gone and no request outstanding, updateViews hides the map and shows the
        // prompt.
        answer.clearAnswer();

        updateViews();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Don't need to handle
    }

    /**
     * The key includes the answer path, so several location questions on one screen store their
     * map state separately. For a Fragment owner, this observer is removed here and
     * mapView.onCreate and getMapAsync are not called; other owners create the map and request it
     * right away.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        if(owner instanceof SavedStateRegistryOwner) {
            SavedStateRegistryOwner savedStateRegistryOwner = (SavedStateRegistryOwner) owner;
            SavedStateRegistry savedStateRegistry = savedStateRegistryOwner.getSavedStateRegistry();
            String key = "com.britetix.android.forms.controllers.LocationQuestionController(" + answer.getPath() + ')';
            savedStateRegistry.registerSavedStateProvider(key, this);
            if (savedStateRegistry.isRestored()) {
                // consumeRestoredStateForKey hands the bundle over once, so a later onCreate
                // receives null.
                mapViewBundle = savedStateRegistry.consumeRestoredStateForKey(key);
            }
            if(savedStateRegistryOwner instanceof Fragment) {
                savedStateRegistryOwner.getLifecycle().removeObserver(this);
            } else {
                mapView.onCreate(mapViewBundle);
                mapViewBundle = null;
            }
        } else {
            mapView.onCreate(mapViewBundle);
            mapViewBundle = null;
        }
        if(!(owner instanceof Fragment)) {
            mapView.getMapAsync(this);
        }
    }

    @NonNull
    @Override
    public View onCreateQuestionView(@NonNull FormTrackingActivity activity, @NonNull ViewGroup parent) {
        // Inflated with no parent; the returned container from createQuestionContainerView is what
        // gets attached.
        View view = View.inflate(activity, R.layout.material_location_answer_view, null);

        onViewsBound(ButterKnife.bind(this, view));

        // Clears the registration from an earlier view creation, so rebuilding the view does not
        // register this object twice.
        if (callbacksContext != null) {
            callbacksContext.unregisterComponentCallbacks(this);
        }
        callbacksContext = activity.getApplicationContext();
        callbacksContext.registerComponentCallbacks(this);

        closeButton.setOnClickListener(v -> onClearClicked());

        // Tap flow: permission granted, then the map layout is shown, then either the fetching UI
        // appears or locationFailed runs. If permission is denied, nothing further happens.
        location.setOnClickListener(v1 -> {
            checkLocationPermissions(
                    success -> {
                        if (success) {
                            mapLayout.setVisibility(View.VISIBLE);

                            if (requestLocation()) {
                                showGettingLocationUi();
                            } else {
                                locationFailed();
                            }
                        }
                    });
        });

        View questionContainer = createQuestionContainerView(activity, view);

        Theme.configureIconTextButtons(activity, description, locationIconLayout);

        if (autoResolve) {
            autoResolve = false;

            // Auto-resolve only requests a fix when the question has no answer yet, so a saved
            // location is not replaced automatically.
            if (!answer.hasAnswer()) {
                checkLocationPermissions(
                        success -> {
                            if (success) {
                                mapLayout.setVisibility(View.VISIBLE);

                                if (requestLocation()) {
                                    showGettingLocationUi();
                                } else {
                                    locationFailed();
                                }
                            }
                        });
            }
        }

        return questionContainer;
    }

    @NonNull
    @Override
    public LocationAnswer getAnswer() {
        return answer;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // The map is destroyed first and googleMap nulled, so no later updateViews call redraws a
        // destroyed map.
        mapView.onDestroy();
        googleMap = null;

        // In case we're destroying the controller while a location request is outstanding...
        cancelLocationRequest();

        // Unregistered through the context kept at registration, so this works when detached.
        if (callbacksContext != null) {
            callbacksContext.unregisterComponentCallbacks(this);
            callbacksContext = null;
        }

        super.onDestroy(owner);
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        // The fix is handed to Locator as well as stored as the answer; the request then ends, so
        // only the first fix is kept.
        Locator.locationAcquiredExternally(location);
        answer.setAnswer(location);
        cancelLocationRequest();
    }

    @Override
    public void onLowMemory() {
        // Reached because onCreateQuestionView registered this object as ComponentCallbacks.
        mapView.onLowMemory();
    }

    /**
     * Called by the map once it is ready and again by updateViews as a redraw. Without an answer
     * it only stores the map. With one, it centres the camera at zoom 15 on the fix, replaces the
     * marker and routes map and arrow taps to showAnswerOnMap.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (answer != null) {
            if (answer.hasAnswer()) {
                if (description != null) {
                    description.setText(R.string.location_question_recapture);
                }

                progressCircle.setVisibility(View.GONE);
                fetchingLocation.setVisibility(View.GONE);
                mapPreview.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
                // Matches updateReadonly: the close button appears only while the map is visible
                // and the answer is editable.
                closeButton.setVisibility(!isAnswerReadonly(answer) ? View.VISIBLE : View.GONE);

                showMapViews();

                Location location = answer.getAnswer();
                LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                MarkerOptions options = new MarkerOptions().title(answer.getTitle()).position(position);

                if (arrow != null) {
                    arrow.setOnClickListener(v -> showAnswerOnMap());
                }

                googleMap.setOnMapClickListener(position1 -> showAnswerOnMap());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));

                if (deviceLocationMarker != null) {
                    deviceLocationMarker.remove();
                }
                deviceLocationMarker = googleMap.addMarker(options);
            }
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        mapView.onPause();
    }

    @Override
    public synchronized void onProviderDisabled(String provider) {
        // Only the provider in use matters; losing it cancels the request quietly, without the
        // failure dialog.
        if (provider.equals(locationProvider)) {
            cancelLocationRequest();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // We don't care if the provider just became enabled
    }

    @Override
    public void onQuestionViewCreated(@NonNull SavedStateRegistryOwner owner) {
        // Fragment owners get the lifecycle observer here, after onCreate removed it.
        if(owner instanceof Fragment) {
            owner.getLifecycle().addObserver(this);
        }
        updateViews();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        mapView.onResume();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        mapView.onStart();
    }

    @Override
    public synchronized void onStatusChanged(String provider, int status, Bundle extras) {
        // Any status other than AVAILABLE on the active provider counts as failure; the
        // locationManager check ignores callbacks that arrive after cancellation.
        if (locationManager != null && provider.equals(locationProvider) && status != LocationProvider.AVAILABLE) {
            locationFailed();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        mapView.onStop();
    }

    /**
     * Callers run it only after checkLocationPermissions reports success. It returns false when a
     * request is already outstanding, when there is no LocationManager, or when neither GPS nor
     * network is enabled; GPS is preferred when both are.
     */
    @SuppressLint("MissingPermission")
    public synchronized boolean requestLocation() {
        if (locationManager != null) {
            return false;
        }

        locationManager =
                (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            locationProvider = null;
            return false;
        }

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            locationProvider = null;
            return false;
        }

        // A minimum time and distance of 0 ask for every update, since the first fix ends the
        // request anyway.
        locationManager.requestLocationUpdates(locationProvider, 0, 0, this);

        updateViews();

        return true;
    }

    @NonNull
    @Override
    public Bundle saveState() {
        // A fresh bundle is filled by the MapView each time; the registry stores it under the key
        // chosen in onCreate.
        Bundle mapViewBundle = new Bundle();
        mapView.onSaveInstanceState(mapViewBundle);
        return mapViewBundle;
    }

    /**
     * Shows the answer location on a map.
     */
    public void showAnswerOnMap() {
        // Does nothing when detached or unanswered.
        if (!isAttachedToView()) {
            return;
        }

        if (answer.hasAnswer()) {
            Intent intent = new Intent(requireActivity(), LocationViewActivity.class);
            // Only the answer path is passed, under the key that LocationViewActivity reads.
            intent.putExtra("com.britetix.android.forms.presentation.activities.LocationViewActivity.answerPath",
                    answer.getPath());

            try {
                requireActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A missing activity is logged locally instead of crashing the form.
                FormsLog.logErrorLocally(
                        LocationQuestionController.class.getName(),
                        "showAnswerOnMap",
                        "ActivityNotFoundException: " + e.getMessage());
            }
        }
    }

    /**
     * Swaps the prompt and coordinates for the progress circle and grid preview. The real map
     * stays hidden until a fix arrives.
     */
    public final void showGettingLocationUi() {
        location.setVisibility(View.GONE);
        locationDetails.setVisibility(View.GONE);

        mapContainer.setVisibility(View.VISIBLE);
        progressCircle.setVisibility(View.VISIBLE);
        fetchingLocation.setVisibility(View.VISIBLE);
        mapPreview.setVisibility(View.VISIBLE);

        mapView.setVisibility(View.GONE);
        locationError.setVisibility(View.GONE);
    }

    public final void showMapViews() {
        mapLayout.setVisibility(View.VISIBLE);
        mapContainer.setVisibility(View.VISIBLE);
        mapView.setVisibility(View.VISIBLE);
        location.setVisibility(View.VISIBLE);
        locationStatus.setVisibility(View.GONE);
        fetchingLocation.setVisibility(View.GONE);
        locationDetails.setVisibility(View.VISIBLE);

        // Assumes an answer exists; both callers check hasAnswer first.
        Location location = getAnswer().getAnswer();

        latitude.setText(Utils.getLatitude(location));
        longitude.setText(Utils.getLongitude(location));
        accuracy.setText(Utils.getLocationAccuracy(location));

    }

    @Override
    public void updateReadonly(boolean isReadonly) {
        super.updateReadonly(isReadonly);

        if (location != null) {
            location.setEnabled(!isReadonly);
        }

        // The close button is only toggled while the map is visible, so an unanswered question
        // never gains one.
        if (closeButton != null && mapView.getVisibility() == View.VISIBLE) {
            closeButton.setVisibility(isReadonly ? View.GONE : View.VISIBLE);
        }

        if (clear != null) {
            hideDefaultClearButtonLayout();
        }

        if (description != null && locationIconLayout != null) {
            setReadOnlyIconUI(description, locationIconLayout, isReadonly);
        }
    }

    /**
     * Handles four states: answered with the map ready gets a full redraw; answered without a map
     * shows the coordinates only; unanswered and idle shows the prompt; unanswered during a
     * request is left showing the fetching UI.
     */
    public final void updateViews() {
        if (!isAttachedToView()) {
            return;
        }

        hideDefaultClearButtonLayout();

        if (answer.hasAnswer()) {
            if (googleMap != null) {
                onMapReady(googleMap);
            } else {
                showMapViews();
            }
        } else if (locationManager == null) {
            mapLayout.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            location.setVisibility(View.VISIBLE);
            description.setText(R.string.location_question_resolve);
        }
    }
}
