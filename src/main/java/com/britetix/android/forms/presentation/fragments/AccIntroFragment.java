/*
 * Builds one slide of the account intro carousel from a bundle of text, image and colour
 * arguments, and on the final slide also shows a formatted quick tip. The static factories pack
 * values into arguments, and onCreate unpacks them into fields. onCreateView applies those fields
 * to the inflated layout. onSaveInstanceState writes the same keys back so onActivityCreated can
 * reload them after recreation. The intro library can read the default colour and set the
 * background through the colour-holder interface, and its selection hooks only log.
 */
package com.britetix.android.forms.presentation.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.R;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlideSelectionListener;

/**
 * Account intro slide with its own layout, allowing a quick tip to
 * display on the last slide within a relative layout
 */

public class AccIntroFragment extends Fragment implements ISlideSelectionListener, ISlideBackgroundColorHolder {

    /**
     * Argument bundle keys.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_SUB_HEADING = "sub_heading";
    public static final String ARG_DESC = "desc";
    public static final String ARG_DRAWABLE = "drawable";
    public static final String ARG_BG_COLOR = "bg_color";
    public static final String ARG_TITLE_COLOR = "title_color";
    public static final String ARG_DESC_COLOR = "desc_color";
    public static final String ARG_LAST_SLIDE = "last_slide";

    /**
     * These fields mirror the argument keys. They are filled in onCreate and may be replaced from
     * saved state in onActivityCreated.
     */
    public int drawable;
    public String title;
    public String description;
    public String subHeading;
    public boolean lastSlide;
    public int bgColor;
    public int titleColor;
    public int descColor;
    /**
     * Assigned in onCreateView and null before it runs, so setBackgroundColor depends on the view
     * already existing.
     */
    public RelativeLayout mainLayout;
    public RelativeLayout quickTipLayout;

    public AccIntroFragment() {
    }

    /**
     * Builds a slide that is never the last one, so no quick tip is shown. Each text argument goes
     * through toString, so a null title, description or sub-heading throws NullPointerException.
     */
    public static AccIntroFragment newInstance(CharSequence title, CharSequence description, CharSequence subHeading, int imageDrawable, int bgColor, int titleColor, int descColor) {
        AccIntroFragment slide = new AccIntroFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title.toString());
        args.putString(ARG_SUB_HEADING, subHeading.toString());
        args.putString(ARG_DESC, description.toString());
        args.putInt(ARG_DRAWABLE, imageDrawable);
        args.putInt(ARG_BG_COLOR, bgColor);
        args.putInt(ARG_TITLE_COLOR, titleColor);
        args.putInt(ARG_DESC_COLOR, descColor);
        args.putBoolean(ARG_LAST_SLIDE, false);

        slide.setArguments(args);
        return slide;
    }

    /**
     * Packs the same arguments as the shorter factory, but the caller decides whether this slide
     * shows the quick tip.
     */
    public static AccIntroFragment newInstance(CharSequence title, CharSequence description, CharSequence subHeading, int imageDrawable, int bgColor, int titleColor, int descColor, boolean lastSlide) {
        AccIntroFragment slide = new AccIntroFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title.toString());
        args.putString(ARG_SUB_HEADING, subHeading.toString());
        args.putString(ARG_DESC, description.toString());
        args.putInt(ARG_DRAWABLE, imageDrawable);
        args.putInt(ARG_BG_COLOR, bgColor);
        args.putInt(ARG_TITLE_COLOR, titleColor);
        args.putInt(ARG_DESC_COLOR, descColor);
        args.putBoolean(ARG_LAST_SLIDE, lastSlide);

        slide.setArguments(args);
        return slide;
    }

    /**
     * Paints the main layout directly, bypassing the bgColor field, and needs onCreateView to have
     * run first.
     */
    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        mainLayout.setBackgroundColor(backgroundColor);
    }

    @Override
    public int getDefaultBackgroundColor() {
        // Returns the colour that came from the arguments or saved state, not the one most
        // recently applied with setBackgroundColor.
        return bgColor;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only on recreation: values saved by onSaveInstanceState replace those read from the
        // arguments in onCreate.
        if (savedInstanceState != null) {
            drawable = savedInstanceState.getInt(ARG_DRAWABLE);
            title = savedInstanceState.getString(ARG_TITLE);
            description = savedInstanceState.getString(ARG_DESC);
            subHeading = savedInstanceState.getString(ARG_SUB_HEADING);
            lastSlide = savedInstanceState.getBoolean(ARG_LAST_SLIDE);
            bgColor = savedInstanceState.getInt(ARG_BG_COLOR);
            titleColor = savedInstanceState.getInt(ARG_TITLE_COLOR);
            descColor = savedInstanceState.getInt(ARG_DESC_COLOR);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so its fields survive without onCreate
        // running again.
        setRetainInstance(true);

        // A missing bundle and an empty bundle are both skipped, which leaves every field at its
        // Java default.
        if (getArguments() != null && getArguments().size() != 0) {
            drawable = getArguments().getInt(ARG_DRAWABLE);
            title = getArguments().getString(ARG_TITLE);
            subHeading = getArguments().getString(ARG_SUB_HEADING);
            description = getArguments().getString(ARG_DESC);
            lastSlide = getArguments().getBoolean(ARG_LAST_SLIDE);
            bgColor = getArguments().getInt(ARG_BG_COLOR);
            // A missing colour key becomes 0, which onCreateView treats as keeping the layout's
            // own text colour.
            titleColor = getArguments().containsKey(ARG_TITLE_COLOR) ? getArguments().getInt(ARG_TITLE_COLOR) : 0;
            descColor = getArguments().containsKey(ARG_DESC_COLOR) ? getArguments().getInt(ARG_DESC_COLOR) : 0;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_acc_intro, container, false);
        TextView titleText = v.findViewById(R.id.title);
        TextView descriptionText = v.findViewById(R.id.description);
        TextView subHeadingText = v.findViewById(R.id.sub_heading);
        TextView quickTipText = v.findViewById(R.id.quick_tip);
        ImageView imageViewText = v.findViewById(R.id.image);
        ImageView imageViewClose = v.findViewById(R.id.icon);
        mainLayout = v.findViewById(R.id.main);
        quickTipLayout = v.findViewById(R.id.quick_tip_layout);

        // Tapping the close icon on any slide clears the stored sign-up completion and resets the
        // activity stack.
        imageViewClose.setOnClickListener(view -> {
            FormsApplication.clearSignUpCompletion();
            FormsApplication.resetActivityStack();
        });

        subHeadingText.setText(subHeading);

        titleText.setText(title);
        // 0 serves as the unset marker, so a fully transparent colour of value 0 can never be
        // applied to the title or the description.
        if (titleColor != 0) {
            titleText.setTextColor(titleColor);
        }
        descriptionText.setText(description);
        if (descColor != 0) {
            descriptionText.setTextColor(descColor);
        }
        // The drawable field must hold a valid drawable resource ID; an ID that does not resolve
        // makes the resource lookup throw.
        imageViewText.setImageDrawable(ContextCompat.getDrawable(getActivity(), drawable));
        mainLayout.setBackgroundColor(bgColor);

        // Only the last slide shows the tip layout, and for that slide the main layout's padding
        // is reset to zero on all sides.
        if (lastSlide) {
            quickTipLayout.setVisibility(View.VISIBLE);
            mainLayout.setPadding(0, 0, 0, 0);
            // Wraps the tip title in bold tags and follows it with the description. For example,
            // title T and description D yield "<b>T</b> : D".
            String text = "<b>" + getString(R.string.new_account_intro_slider_four_quick_tip_title) + "</b> : " + getString(R.string.new_account_intro_slider_four_quick_tip_description);
            // The flags overload of fromHtml exists from API 24 onward; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                quickTipText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                quickTipText.setText(Html.fromHtml(text));
            }
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Uses the argument keys so that onActivityCreated reads these values back under the same
        // names.
        out.putInt(ARG_DRAWABLE, drawable);
        out.putString(ARG_TITLE, title);
        out.putString(ARG_SUB_HEADING, subHeading);
        out.putString(ARG_DESC, description);
        out.putInt(ARG_BG_COLOR, bgColor);
        out.putInt(ARG_TITLE_COLOR, titleColor);
        out.putInt(ARG_DESC_COLOR, descColor);
        out.putBoolean(ARG_LAST_SLIDE, lastSlide);

    }

    /**
     * Log tag used only by the slide selection hooks below.
     */
    private static final String TAG = "IntroFragment";

    /**
     * Writes a log line only when DEBUG is enabled for TAG; otherwise this hook does nothing.
     */
    @Override
    public void onSlideDeselected() {
        if (Log.isLoggable(TAG,Log.DEBUG)) {
            Log.d(TAG, String.format("Slide %s has been deselected.", title));
        }
    }

    /**
     * Has the same DEBUG check as onSlideDeselected, with "selected" in the message.
     */
    @Override
    public void onSlideSelected() {
        if (Log.isLoggable(TAG,Log.DEBUG)) {
            Log.d(TAG, String.format("Slide %s has been selected.", title));
        }
    }
}
