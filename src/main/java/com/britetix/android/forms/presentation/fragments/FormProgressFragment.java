/*
 * Shows how far a form has been answered with a progress circle and an "answered of total" label,
 * and forwards its save and cancel actions to the hosting activity. The host must implement
 * FormProgressViewListener because onAttach casts the context to it; onAttach also stores the
 * activity and primary color that onCreateView then uses to bind the layout and apply theme
 * styling. onViewCreated posts a refresh from the FormCompletion supplied through
 * setFormCompletion, and onConfigurationChanged re-inflates the layout into the existing root,
 * then repeats the styling and refresh. onDestroyView releases the bindings and onDetach clears
 * the activity, and posted work checks both before touching views.
 */
package com.britetix.android.forms.presentation.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.listeners.FormProgressViewListener;
import com.britetix.android.forms.presentation.viewmodels.FormCompletion;
import com.britetix.android.forms.presentation.views.FormProgressCircle;

public class FormProgressFragment extends Fragment {

    @BindView(R.id.submit_text) public TextView submitText;
    @BindView(R.id.form_progress_container) public RelativeLayout formProgressContainer;
    @BindView(R.id.completion_amount) public TextView completionAmount;
    @BindView(R.id.submit_progress_save_button) public Button saveButton;
    @BindView(R.id.cancel_action) public TextView cancelAction;
    @BindView(R.id.progress_view) public FormProgressCircle progressViewCircle;
    @BindView(R.id.unsaved_layout) public ScrollView unsavedLayout;

    public FormCompletion formCompletion;
    public FormProgressViewListener formProgressViewListener;

    public Activity activity;
    @Nullable
    public Unbinder viewBinding;

    /**
     * Resolved in onAttach, which runs before onCreateView and onConfigurationChanged apply it to
     * the inner circle.
     */
    public int primaryColor = 0;

    public void calculateFormCompleteness() {

        // With no FormCompletion supplied yet, the circle and label keep whatever they showed
        // before.
        if (formCompletion == null) {
            return;
        }

        int questionCount = formCompletion.getTotalQuestions();
        int answeredQuestions = formCompletion.getQuestionsCompleted();
        // The percentage is taken from FormCompletion as is, not derived here from the two counts.
        int answeredPercentage = formCompletion.getCompletionPercentage();
        progressViewCircle.setProgress(answeredPercentage);

        // getString needs an attached fragment, and activity is nulled in onDetach; with 3 of 10
        // answered the label is formatted from form_progress_view_of with arguments 3 and 10.
        if (activity != null) {

            completionAmount.setText(getString(R.string.form_progress_view_of, answeredQuestions, questionCount));

        }
    }

    @OnClick(R.id.cancel_action)
    public void closeView() {
        // The listener is the host activity set in onAttach.
        formProgressViewListener.progressViewClosed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement FormProgressViewListener makes this cast throw
        // ClassCastException.
        setFormProgressViewListener((FormProgressViewListener) context);

        activity = (Activity) context;
        primaryColor = ContextCompat.getColor(context, R.color.color_primary);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Re-inflate the layout into the existing root for the new configuration
        ViewGroup groupContainer = (ViewGroup) getView();

        if (groupContainer != null) {
            // Clearing the old children first keeps two copies of the layout from stacking in the
            // same root.
            groupContainer.removeAllViewsInLayout();
        }

        // With a non-null root the layout is attached to it and the root is returned, so rootView
        // is the fragment's existing view.
        View rootView = inflater.inflate(R.layout.fragment_submit_progress_view, groupContainer);
        // Rebinding points every view field at the newly inflated views.
        viewBinding = ButterKnife.bind(this, rootView);

        // Deferred until the new views are attached; the checks skip the work if the fragment was
        // detached or its view destroyed before the runnable runs.
        rootView.post(() -> {

            if (activity != null && viewBinding != null) {

                progressViewCircle.setInnerCircleColor(primaryColor);
                Theme.configureBackgroundDrawable(activity, formProgressContainer);
                Theme.configureTextView(getContext(), saveButton);
                Theme.configureForeground(getContext(), unsavedLayout, 235);
                Theme.configureSaveProgressCircle(activity, progressViewCircle);
                unsavedLayout.setVisibility(View.VISIBLE);

                progressViewCircle.invalidate();

                calculateFormCompleteness();

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = layoutInflater.inflate(R.layout.fragment_submit_progress_view, viewGroup, false);
        viewBinding = ButterKnife.bind(this, rootView);

        progressViewCircle.setInnerCircleColor(primaryColor);
        Theme.configureBackgroundDrawable(activity, formProgressContainer);
        Theme.configureTextView(getContext(), saveButton);
        Theme.configureForeground(getContext(), unsavedLayout, 235);
        Theme.configureSaveProgressCircle(activity, progressViewCircle);
        unsavedLayout.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check and reset make a repeated call harmless, since unbinding twice throws
        // IllegalStateException.
        if (viewBinding != null) {
            viewBinding.unbind();
            viewBinding = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Posted so the redraw and the label refresh happen after the view is laid out, with the
        // same guards as the configuration-change path.
        getView().post(() -> {
            if(activity != null && viewBinding != null) {
                progressViewCircle.invalidate();
                calculateFormCompleteness();
            }
        });
    }

    /**
     * Only stores the value; nothing refreshes until calculateFormCompleteness runs, either from a
     * posted refresh or a direct call.
     */
    public void setFormCompletion(FormCompletion formCompletion) {
        this.formCompletion = formCompletion;
    }

    public void setFormProgressViewListener(FormProgressViewListener formProgressViewListener) {
        this.formProgressViewListener = formProgressViewListener;
    }

    @OnClick(R.id.submit_progress_save_button)
    public void submitForm() {
        formProgressViewListener.submitForm();
    }
}
