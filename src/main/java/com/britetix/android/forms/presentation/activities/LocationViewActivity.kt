/*
 * Shows one location answer from the active form submission on a Google map and, when allowed,
 * lets the user drag its marker to change that answer. onCreate resolves the answer from the path
 * passed in the intent and finishes early if anything is missing or of the wrong type; otherwise
 * it requests the map asynchronously. onMapReady sets up the camera, marker, map-type toggle and
 * drag listener, but only while the activity is resumed; otherwise it parks the map in pendingMap
 * for onResume to hand back. A finished drag writes a new Location into the answer object returned
 * by getAnswer.
 */
package com.britetix.android.forms.presentation.activities

import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.britetix.android.forms.FormsLog
import com.britetix.android.forms.R
import com.britetix.android.forms.data.FormStore
import com.britetix.android.forms.data.answers.LocationAnswer
import com.britetix.android.forms.presentation.views.ToggleView
import com.britetix.android.forms.util.isNone
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class LocationViewActivity : BaseCompatActivity(), OnMapReadyCallback {

    /**
     * Set only in onCreate; it stays null when the input checks fail, in which case the activity
     * finishes and onMapReady returns early.
     */
    private var answer: LocationAnswer? = null

    /**
     * Holds a map that became ready while the activity was not resumed, until onResume takes it.
     */
    private var pendingMap: GoogleMap? = null

    override fun onResume() {
        super.onResume()
        val map = pendingMap ?: return
        // Cleared before the call, so onMapReady decides afresh from the current lifecycle state
        // whether to set the map up or store it here again.
        pendingMap = null
        onMapReady(map)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Collects the result of three checks: a missing path, no active submission, or an answer
        // that cannot be fetched or cast.
        var isInputValid = true
        val answerPath = intent.getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY)
        if (answerPath == null) {
            FormsLog.logError(this, "LocationViewActivity", "parseIntentData", "missing answer path")
            isInputValid = false
        } else {
            val activeForm = FormStore.getInstance().activeSubmission
            if (activeForm == null) {
                FormsLog.logError(this, "LocationViewActivity", "parseIntentData", "no active submission")
                isInputValid = false
            } else {
                try {
                    // The cast throws ClassCastException when the path names another answer type,
                    // and the catch below treats that like any failed lookup.
                    answer = activeForm.getAnswer(answerPath) as LocationAnswer
                } catch (e : Exception) {
                    FormsLog.logError(this, "LocationViewActivity","parseIntentData", e)
                    isInputValid = false
                }
            }
        }

        if (!isInputValid) {
            // Finishing before setContentView means no layout is inflated and no map is requested
            // for an invalid answer.
            finish()
            return
        }

        setContentView(R.layout.location_view_activity)
        setToolbar(findViewById(R.id.toolbar))
        title = getString(R.string.location_view_title)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as? SupportMapFragment
        if (mapFragment != null) {
            if(savedInstanceState.isNone()) {
                mapFragment.retainInstance = true
            }
            // The map arrives later through onMapReady on this activity.
            mapFragment.getMapAsync(this)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // The map can become ready after the activity has left the foreground. In that case the
        // marker, listener and toast are set up once the activity resumes.
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            pendingMap = googleMap
            return
        }
        val answer = this.answer ?: return
        val location = answer.answer!!
        val latitude = location.latitude
        val longitude = location.longitude
        val latLng = LatLng(latitude, longitude)
        // Dragging needs both a writable answer and a question that permits it; for example, a
        // readonly answer stays fixed even when isUserDraggable is true.
        val isMarkerDraggable = !answer.isReadonly && answer.question.isUserDraggable
        val options = MarkerOptions()
                .title(answer.title)
                .position(latLng)
                .draggable(isMarkerDraggable)

        try {
            // Enabling the my-location layer throws SecurityException without location permission;
            // the error is logged and setup continues without that layer.
            googleMap.isMyLocationEnabled = true
        } catch (e: SecurityException) {
            FormsLog.logError(this,
                    LocationViewActivity::class.java.name, "onMapReady", e)
        }
        // Centres on the answer's point at zoom level 15.
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng,  15f)
        googleMap.moveCamera(cameraUpdate)

        googleMap.addMarker(options)

        val toggleView = findViewById<ToggleView>(R.id.toggleView)
        toggleView.setToggleModeListener(object : ToggleView.ToggleListener {
            override fun onMapModeSelected() {
                googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            }

            override fun onSatelliteModeSelected() {
                googleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
            }
        })

        if (isMarkerDraggable) {
            googleMap.setOnMarkerDragListener(object: GoogleMap.OnMarkerDragListener {
                override fun onMarkerDragStart(marker: Marker) {
                    // no op
                }

                override fun onMarkerDrag(marker: Marker) {
                    // no op
                }

                // Only the final position is stored; the start and move callbacks do nothing.
                override fun onMarkerDragEnd(marker: Marker) {
                    val position = marker.position
                    // Builds a fresh Location whose provider is the package name, stamped with
                    // wall-clock time and, from API 17, the elapsed-realtime clock.
                    val updatedLocation = Location(packageName).apply {
                        setLatitude(position.latitude)
                        setLongitude(position.longitude)
                        time = System.currentTimeMillis()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                        }
                    }
                    answer.answer = updatedLocation

                    val cameraUpdate = CameraUpdateFactory.newLatLng(marker.position)
                    googleMap.animateCamera(cameraUpdate)
                }
            })
            // Shown each time the draggable marker is set up, so it appears again whenever the map
            // setup reruns.
            Toast.makeText(this,
                R.string.location_question_pin_is_draggable_toast,
                Toast.LENGTH_SHORT)
                .show()
        }
    }

    companion object {

        const val INTENT_EXTRA_ANSWER_PATH_KEY = "com.britetix.android.forms.presentation.activities.LocationViewActivity.answerPath"
    }
}
