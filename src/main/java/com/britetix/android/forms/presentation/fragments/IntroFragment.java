/*
 * A single intro slide showing a title, description, image and background color, used through the
 * appintro slide interfaces. newInstance packs the values into the arguments bundle; onCreate
 * copies them into fields, onSaveInstanceState writes the fields under the same keys, and
 * onActivityCreated reads them back when saved state exists. onCreateView builds the view from the
 * fields and keeps mainLayout, which setBackgroundColor later recolors.
 */
package com.britetix.android.forms.presentation.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.britetix.android.forms.R;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlideSelectionListener;

public class IntroFragment extends Fragment implements ISlideSelectionListener, ISlideBackgroundColorHolder {

    private final static String TAG = "IntroFragment";

    public final static String ARG_TITLE = "title";
    public final static String ARG_DESC = "desc";
    public final static String ARG_DRAWABLE = "drawable";
    public final static String ARG_BG_COLOR = "bg_color";
    public final static String ARG_TITLE_COLOR = "title_color";
    public final static String ARG_DESC_COLOR = "desc_color";

    /**
     * Drawable resource id for the slide image.
     */
    public int drawable;
    public String title;
    public String description;
    public int bgColor;
    /**
     * Colors of 0 mean keep the layout's own text color, both here and for descColor.
     */
    public int titleColor;
    public int descColor;

    public RelativeLayout mainLayout;

    /**
     * Return a new instance of the fragment.
     */
    public static IntroFragment newInstance(CharSequence title, CharSequence description,
                                            @DrawableRes int imageDrawable,
                                            @ColorInt int bgColor, @ColorInt int titleColor,
                                            @ColorInt int descColor) {

        IntroFragment slide = new IntroFragment();

        Bundle args = new Bundle();
        // title and description must be non-null because toString is called on them.
        args.putString(ARG_TITLE, title.toString());
        args.putString(ARG_DESC, description.toString());
        args.putInt(ARG_DRAWABLE, imageDrawable);
        args.putInt(ARG_BG_COLOR, bgColor);
        args.putInt(ARG_TITLE_COLOR, titleColor);
        args.putInt(ARG_DESC_COLOR, descColor);
        slide.setArguments(args);

        return slide;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return this.bgColor;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            drawable = savedInstanceState.getInt(ARG_DRAWABLE);
            title = savedInstanceState.getString(ARG_TITLE);
            description = savedInstanceState.getString(ARG_DESC);
            bgColor = savedInstanceState.getInt(ARG_BG_COLOR);
            titleColor = savedInstanceState.getInt(ARG_TITLE_COLOR);
            descColor = savedInstanceState.getInt(ARG_DESC_COLOR);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the fields survive without reading
        // the arguments again.
        setRetainInstance(true);

        // An empty or missing bundle leaves every field at its default; absent text colors become
        // 0, the unset value.
        if (getArguments() != null && getArguments().size() != 0) {
            drawable = getArguments().getInt(ARG_DRAWABLE);
            title = getArguments().getString(ARG_TITLE);
            description = getArguments().getString(ARG_DESC);
            bgColor = getArguments().getInt(ARG_BG_COLOR);
            titleColor = getArguments().containsKey(ARG_TITLE_COLOR) ?
                    getArguments().getInt(ARG_TITLE_COLOR) : 0;
            descColor = getArguments().containsKey(ARG_DESC_COLOR) ?
                    getArguments().getInt(ARG_DESC_COLOR) : 0;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_intro_feat, container, false);

        TextView titleView = (TextView) v.findViewById(R.id.title);
        TextView descView = (TextView) v.findViewById(R.id.description);
        ImageView iconView = (ImageView) v.findViewById(R.id.image);
        mainLayout = (RelativeLayout) v.findViewById(R.id.main);

        titleView.setText(title);
        // 0 counts as unset, so a fully transparent black passed as a color is ignored.
        if (titleColor != 0) {
            titleView.setTextColor(titleColor);
        }

        descView.setText(description);
        if (descColor != 0) {
            descView.setTextColor(descColor);
        }

        // drawable must be a valid resource id; getActivity must also be non-null at this point.
        iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), drawable));

        // The background comes from bgColor, which getDefaultBackgroundColor also reports.
        mainLayout.setBackgroundColor(bgColor);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // Saved under the same keys as the arguments so onActivityCreated can read them back the
        // same way.
        out.putInt(ARG_DRAWABLE, drawable);
        out.putString(ARG_TITLE, title);
        out.putString(ARG_DESC, description);
        out.putInt(ARG_BG_COLOR, bgColor);
        out.putInt(ARG_TITLE_COLOR, titleColor);
        out.putInt(ARG_DESC_COLOR, descColor);
    }

    @Override
    public void onSlideDeselected() {
        // The check means the message is only formatted when debug logging is enabled for this
        // tag.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("Slide %s has been deselected.", title));
        }
    }

    @Override
    public void onSlideSelected() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("Slide %s has been selected.", title));
        }
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // mainLayout is set only in onCreateView, so this works only after the view has been
        // created.
        mainLayout.setBackgroundColor(backgroundColor);
    }

}
