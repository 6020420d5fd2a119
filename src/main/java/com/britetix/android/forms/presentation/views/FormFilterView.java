/*
 * Shows four text filters (all, yours, drafts, submissions) inflated into this FrameLayout.
 * Tapping one styles it as active and forwards its view id to the listener. Every constructor ends
 * in init, which inflates, binds the views, wires the clicks and marks "all" as active.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.listeners.OnFormFilterClickedListener;
import com.britetix.android.forms.presentation.util.FontCache;

import java.util.ArrayList;
import java.util.List;

public class FormFilterView extends FrameLayout implements View.OnClickListener {

    @BindView(R.id.all_forms)
    public TextView allForms;
    @BindView(R.id.your_forms)
    public TextView yourForms;
    @BindView(R.id.draft_forms)
    public TextView draftForms;
    @BindView(R.id.submission_forms)
    public TextView submissionForms;
    @BindView(R.id.form_filter_view)
    public RelativeLayout formFilterView;

    /**
     * Holds the four filters in display order; setActiveFilter walks this list.
     */
    public List<TextView> buttons;
    public OnFormFilterClickedListener onFormFilterClickedListener;

    public FormFilterView(Context context) {
        this(context, null);
    }

    public FormFilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // With attachToRoot set, the inflated views become children of this view, which is
        // returned.
        View view = layoutInflater.inflate(R.layout.form_filter_view, this, true);

        ButterKnife.bind(this, view);

        buttons = new ArrayList<>();
        buttons.add(allForms);
        buttons.add(yourForms);
        buttons.add(draftForms);
        buttons.add(submissionForms);

        for (TextView button : buttons) {
            button.setOnClickListener(this);
        }

        setActiveFilter(R.id.all_forms);
    }

    /**
     * If the id matches no button, every button is styled as inactive.
     */
    private void setActiveFilter(int id) {
        for (TextView button : buttons) {
            if (button.getId() == id) {
                button.setTypeface(FontCache.get("sans-serif", Typeface.NORMAL));
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                // Applied only to the active button, after its primary colour is set.
                Theme.configureTextView(getContext(), button);
            } else {
                button.setTypeface(FontCache.get("sans-serif-light", Typeface.NORMAL));
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.list_item_secondary_text_color));
            }
        }

    }

    @Override
    public void onClick(View view) {
        setActiveFilter(view.getId());
        // The listener must be set before the first click, or this call throws a
        // NullPointerException.
        onFormFilterClickedListener.onFilterOptionClicked(view.getId());
    }

    public void reset() {
        // Restores the visuals only; the listener is not notified.
        setActiveFilter(R.id.all_forms);
    }

    public void setOnFormFilterClickedListener(OnFormFilterClickedListener onFormFilterClickedListener) {
        this.onFormFilterClickedListener = onFormFilterClickedListener;
    }
}
