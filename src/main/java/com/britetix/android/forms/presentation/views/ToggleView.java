/*
 * A map/satellite toggle built on an image view. Each tap flips the mode flag, redraws the icon,
 * and then calls the listener, if one is set, with the newly selected mode.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.britetix.android.forms.R;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

/**
 * Two-state toggle between the map and the satellite view. It starts in map mode and shows the
 * icon of the mode a tap switches to.
 */
public class ToggleView extends AppCompatImageView
{
    public interface ToggleListener
    {
        void onMapModeSelected();

        void onSatelliteModeSelected();
    }

    /**
     * May be null; taps then still flip the mode and the icon, but no callback is made.
     */
    public ToggleListener toggleListener;
    /**
     * false means map mode. Assigning this field directly does not change the icon until
     * updateIcon is called.
     */
    public boolean satelliteMode;

    public ToggleView(Context context)
    {
        this(context, null);
    }

    public ToggleView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ToggleView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Called here so the starting icon, the satellite one, shows before the first tap.
        updateIcon();
        setOnClickListener(v -> {
            // The state flips and the icon is redrawn before the listener is called, so the
            // listener always sees the new mode.
            satelliteMode = !satelliteMode;
            updateIcon();
            if (toggleListener == null) return;
            if (satelliteMode) {
                toggleListener.onSatelliteModeSelected();
            } else {
                toggleListener.onMapModeSelected();
            }
        });
    }

    public final void updateIcon()
    {
        // Shows the mode a tap would switch to: false (map mode) shows the satellite icon, and
        // true shows the map icon.
        setImageDrawable(new IconicsDrawable(getContext())
                .icon(satelliteMode ? CommunityMaterial.Icon.cmd_map : CommunityMaterial.Icon.cmd_satellite_variant)
                .colorRes(R.color.color_primary).sizeDp(24));
    }

    public void setToggleModeListener(ToggleListener toggleListener)
    {
        this.toggleListener = toggleListener;
    }
}
