package com.britetix.android.forms.controllers;

import android.graphics.Rect;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistryOwner;

import butterknife.Unbinder;

import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.util.Spanny;
import com.britetix.android.forms.util.Utils;

/**
 * A class which controls the UI for an answer.
 * <p>
 */
public abstract class QuestionController implements AnswerListener, DefaultLifecycleObserver {

    /**
     * Appended to the title when the answer is required. Both indicator methods decide whether it
     * is present only by checking whether the title text ends with this string.
     */
    public static final String REQUIRED_INDICATOR = "*";

    @Nullable
    public View view;
    @Nullable
    public FormTrackingActivity activity;
    @Nullable
    public Unbinder viewBinding;

    //Views of the container that wraps the question view
    @Nullable
    public TextView titleTextView;
    @Nullable
    public View clear;
    @Nullable
    public TextView descriptionTextView;
    @Nullable
    public TextView validationTextView;
    public boolean readOnly;
    /**
     * Starts null so the first updateAppearance always applies the read-only state. After that,
     * updateReadonly runs only when the value flips.
     */
    @Nullable
    public Boolean wasReadonly = null;
    /**
     * Starts null so the first updateAppearance always sets the indicator. The null check in
     * updateAppearance comes before the comparison, because comparing with a null Boolean would
     * throw on unboxing.
     */
    @Nullable
    public Boolean isRequired = null;

    /**
     * Once true, answer changes and read-only updates no longer touch the clear button.
     */
    public boolean clearLayoutHidden;

    /**
     * Creates the view for this controller, registers it as a listener of its answer and as an observer of the
     * given lifecycle.
     *
     * @param activity                The activity hosting the view
     * @param parent                  The parent view group
     * @param lifecycleOwner          The lifecycle this controller observes
     * @param savedStateRegistryOwner Passed on to {@link #onQuestionViewCreated(SavedStateRegistryOwner)}
     * @return The question view
     */
    @NonNull
    public final View onCreateView(final @NonNull FormTrackingActivity activity, final @NonNull ViewGroup parent, final @NonNull LifecycleOwner lifecycleOwner, final @NonNull SavedStateRegistryOwner savedStateRegistryOwner) {
        // The activity is set before onCreateQuestionView so subclasses can call requireActivity
        // while building their view. onDestroy removes the answer listener and this observer
        // again.
        this.activity = activity;
        view = onCreateQuestionView(activity, parent);
        getAnswer().addListener(this);
        onQuestionViewCreated(savedStateRegistryOwner);
        lifecycleOwner.getLifecycle().addObserver(this);
        return view;
    }

    /**
     * The default ignores the registry owner and forwards to the no-argument hook. Subclasses may
     * override either one.
     */
    public void onQuestionViewCreated(@NonNull final SavedStateRegistryOwner savedStateRegistryOwner) {
        onQuestionViewCreated();
    }

    /**
     * Stores the binding so that it is released in {@link #onDestroy(LifecycleOwner)}.
     *
     * @param viewBinding
     */
    public void onViewsBound(@NonNull Unbinder viewBinding) {
        this.viewBinding = viewBinding;
    }

    public void onQuestionViewCreated() {};

    /**
     * Create the question view.
     *
     * @param activity
     * @param parent
     * @return
     */
    @NonNull
    public abstract View onCreateQuestionView(final @NonNull FormTrackingActivity activity, @NonNull ViewGroup parent);

    /**
     * True only between onCreateView and onDestroy, which nulls the view.
     */
    public final boolean isAttachedToView() {
        return view != null;
    }

    @NonNull
    public final FormTrackingActivity requireActivity() {
        if (activity == null) {
            throw new IllegalStateException("Question Controller " + this + " not attached to an activity.");
        }
        return activity;
    }

    @Nullable
    public final FormTrackingActivity getActivity() {
        return activity;
    }

    @NonNull
    public final View requireView() {
        if (view == null) {
            throw new IllegalStateException("Question Controller " + this + " has not yet created its view.");
        }
        return view;
    }

    @Nullable
    public final View getView() {
        return view;
    }

    /**
     * Whether the clear button may be shown when the answer has a value.
     *
     * @return
     */
    public boolean showClearButton() {
        return true;
    }

    /**
     * Hides the default clear button for good.
     */
    public void hideDefaultClearButtonLayout() {
        clearLayoutHidden = true;
        // GONE collapses the space, unlike setIsClearButtonVisible, which only uses INVISIBLE.
        clear.setVisibility(View.GONE);
    }

    public abstract void onClearClicked();

    public String getQuestionIdentifier() {
        return getAnswer().getQuestion().getIdentifier();
    }

    /**
     * Shows the clear button, or hides it while keeping its space.
     */
    public void setIsClearButtonVisible(boolean show) {
        // clear is null before the container view is created and after onDestroy. A call in that
        // window, such as a queued update arriving late, does nothing.
        if (clear != null) {
            if (show) {
                clear.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's layout space, so the row does not shift as the
                // button toggles.
                clear.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void answerChanged(@NonNull final Answer answer) {
        //Update the clear button on the UI thread.
        BaseActivity.queueOnUiThread(QuestionController.this::updateCloseButtonVisibility);
    }

    public final void updateCloseButtonVisibility() {
        // Hidden for calculated or read-only answers, for answers without a value, and whenever
        // the subclass opts out through showClearButton.
        boolean visibility = (!getAnswer().isCalculated() && !getAnswer().isReadonly()) && getAnswer().hasAnswer() && showClearButton();
        if (!clearLayoutHidden) {
            setIsClearButtonVisible(visibility);
        }
    }

    /**
     * The questionContainerView is a permanent view that has the Title at top, followed by the content of the view
     * followed by the description.
     *
     * @param view
     * @return The container view
     */
    @NonNull
    public final View createQuestionContainerView(@NonNull final FormTrackingActivity activity, @NonNull final View view) {
        // Inflated without a parent. The caller attaches the returned container.
        View containerView = View.inflate(activity, R.layout.material_question_view, null);

        // These fields must be assigned before the update calls below, which use them.
        titleTextView = containerView.findViewById(R.id.title);
        validationTextView = containerView.findViewById(R.id.error_text);
        descriptionTextView = containerView.findViewById(R.id.description);
        clear = containerView.findViewById(R.id.clear);

        //put the questionView in the container
        FrameLayout mainContent = containerView.findViewById(R.id.main_content);
        mainContent.addView(view);

        updateTitleAndDescription();
        updateAppearance(containerView);
        updateCloseButtonVisibility();
        clear.setOnClickListener(v -> onClearClicked());
        return containerView;
    }

    /**
     * Configures a question view that holds its own title, description, validation and clear
     * views, as createQuestionContainerView does for the standard container.
     */
    @NonNull
    public View configureQuestionView(@NonNull final View view) {
        updateTitleAndDescription();
        updateAppearance(view);
        updateCloseButtonVisibility();
        if (clear != null) {
            clear.setOnClickListener(v -> onClearClicked());
        }
        return view;
    }

    /**
     * Updates the text for the title and description, if applicable. Override this if the title and/or description
     * require more sophisticated logic to update.
     */
    public void updateTitleAndDescription() {
        Answer answer = getAnswer();
        titleTextView.setText(answer.getTitle());
        titleTextView.setContentDescription(answer.getTitle());
        if (Boolean.TRUE.equals(isRequired)) {
            showRequiredIndicator();
        }

        String description = answer.getDescription();
        // A null or empty description collapses the view with GONE. Clearing the text stops an
        // earlier description from lingering.
        if (description != null && description.length() != 0) {
            descriptionTextView.setText(description);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setContentDescription(description);
        } else {
            descriptionTextView.setText("");
            descriptionTextView.setVisibility(View.GONE);
        }
        // Runs on both branches, so links are set up whatever the description holds.
        Utils.enableWebLinks(descriptionTextView);
    }

    /**
     * Display a validation error.
     *
     * @param error The error to show.
     */
    public void showValidationError(@NonNull String error) {
        validationTextView.setText(error);
        validationTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Remove any validation error message from the view.
     */
    public void hideValidationError() {
        validationTextView.setText(null);
        validationTextView.setVisibility(View.GONE);
    }

    public void hideRequiredIndicator() {
        if (titleTextView != null) {
            CharSequence title = titleTextView.getText();
            // Resetting to the answer's title drops both the asterisk and the colour spans that
            // showRequiredIndicator added.
            if (!TextUtils.isEmpty(title) && title.toString().endsWith(REQUIRED_INDICATOR)) {
                titleTextView.setText(getAnswer().getTitle());
            }
        }
    }

    public void showRequiredIndicator() {
        if (titleTextView != null) {
            CharSequence title = titleTextView.getText();
            // The endsWith check stops repeated calls from adding a second asterisk. An empty
            // title gets no indicator. For example, "Name" becomes "Name*", with the title in the
            // hint colour and "*" in the error colour.
            if (!TextUtils.isEmpty(title) && !title.toString().endsWith(REQUIRED_INDICATOR)) {
                Spanny spannyTitle = new Spanny();
                spannyTitle.append(title, new ForegroundColorSpan(ContextCompat.getColor(requireActivity(), R.color.hint)));
                spannyTitle.append(REQUIRED_INDICATOR, new ForegroundColorSpan(ContextCompat.getColor(requireActivity(), R.color.error_text)));
                titleTextView.setText(spannyTitle);
            }
        }
    }

    /**
     * Unlike setReadOnlyIconUI, this also sets the hint colour, for text views that can show a
     * hint.
     */
    public void setReadOnlyIconTextUI(TextView questionTextView, View itemContainer, boolean isReadonly) {
        if (isReadonly) {
            questionTextView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.read_only_icon_color));
            questionTextView.setHintTextColor(ContextCompat.getColor(requireActivity(), R.color.read_only_icon_color));
            itemContainer.setBackgroundResource(R.drawable.readonly_rounded_icon_bg);
            Theme.configureIconTextButtons(requireActivity(), questionTextView, itemContainer);
        } else {
            questionTextView.setHintTextColor(ContextCompat.getColor(requireActivity(), R.color.hint_unfocused_text));
            questionTextView.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.black));
            itemContainer.setBackgroundResource(R.drawable.rounded_icon_bg);
        }
    }

    public void setReadOnlyIconUI(@NonNull TextView questionTextView, @NonNull View itemContainer, boolean isReadonly) {
        if (isReadonly) {
            questionTextView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.read_only_icon_color));
            itemContainer.setBackgroundResource(R.drawable.readonly_rounded_icon_bg);
            Theme.configureIconTextButtons(requireActivity(), questionTextView, itemContainer);
        } else {
            questionTextView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_primary));
            itemContainer.setBackgroundResource(R.drawable.rounded_icon_bg);
        }
    }

    public void updateReadonly(boolean isReadonly) {
        this.readOnly = isReadonly;

        if (!clearLayoutHidden) {
            // Uses the flag it is given rather than re-reading the answer the way
            // updateCloseButtonVisibility does.
            boolean visibility = !isReadonly && getAnswer().hasAnswer() && showClearButton();
            setIsClearButtonVisible(visibility);
        }
    }

    public boolean isAnswerReadonly(@NonNull final Answer answer) {
        // Calculated answers count as read-only as well.
        return answer.isCalculated() || answer.isReadonly();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @NonNull
    public abstract Answer getAnswer();

    /**
     * @return True if there is a validation error.
     */
    public boolean updateValidation() {
        String error = getAnswer().getValidationError(activity);
        // A null or empty error string counts as no error.
        boolean hasError = !TextUtils.isEmpty(error);
        if (hasError) {
            showValidationError(error);
        } else {
            hideValidationError();
        }
        return hasError;
    }

    /**
     * Updates the appearance of the view, only if some aspect of the visible state has changed (ie: visibility, readonly state).
     *
     * @param container
     */
    public void updateAppearance(@NonNull final View container) {
        Answer answer = getAnswer();
        // A hidden question or an irrelevant answer is GONE. The visibility is only written when
        // it differs from the current value.
        int visibility = answer.getQuestion().isHidden() || !answer.isRelevant() ? View.GONE : View.VISIBLE;
        if (container.getVisibility() != visibility) {
            container.setVisibility(visibility);
        }

        boolean isReadonly = isAnswerReadonly(answer);
        // Hidden or read-only containers cannot take focus.
        boolean isFocusable = visibility == View.VISIBLE && !isReadonly;

        final boolean isRequiredFromUser = answer.isRequiredFromUser();

        container.setFocusable(isFocusable);
        container.setFocusableInTouchMode(isFocusable);
        // These setters replace the earlier listeners, so repeated updateAppearance calls do not
        // stack them. Posting defers the focus move until the current event has finished.
        container.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                container.post(this::focusOnAnswerInput);
            }
        });
        container.setOnClickListener(view1 -> view1.post(this::focusOnAnswerInput));

        if (wasReadonly == null || isReadonly != wasReadonly) {
            updateReadonly(isReadonly);
            wasReadonly = isReadonly;
        }

        if (isRequired == null || isRequired != isRequiredFromUser) {
            isRequired = isRequiredFromUser;
            if (isRequiredFromUser) {
                showRequiredIndicator();
            } else {
                hideRequiredIndicator();
            }
        }
    }

    /**
     * Moves focus to the answer's input element.
     */
    public void focusOnAnswerInput() {
        //Do nothing, override if subclass has an input element that can receive focus.
    }

    public int getVerticalOffsetInContainer() {
        // Returns the top in pixels relative to the parent, or -1 when there is no view or it is
        // not VISIBLE.
        if (isAttachedToView() && requireView().getVisibility() == View.VISIBLE) {
            return requireView().getTop();
        } else {
            return -1;
        }
    }

    public boolean isVisibleOnScreen(final Rect scrollBounds) {
        if (isAttachedToView() && requireView().getVisibility() == View.VISIBLE) {
            // A copy is passed because getLocalVisibleRect overwrites the rect it receives, and
            // the caller's bounds must stay unchanged.
            Rect r = new Rect(scrollBounds);
            return view.getLocalVisibleRect(r);
        }

        return false;
    }

    /**
     * Requests focus for the view if it is visible.
     */
    public void requestViewFocus() {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.requestFocus();
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // The listener is removed first. Views are nulled next so that a late queued update finds
        // clear null and does nothing.
        getAnswer().removeListener(this);
        activity = null;
        view = null;
        if (viewBinding != null) {
            // unbind nulls the subclass's bound fields. A second unbind throws, so the reference
            // is dropped here.
            viewBinding.unbind();
            viewBinding = null;
        }

        titleTextView = null;
        validationTextView = null;
        descriptionTextView = null;
        clear = null;
        // Removing the observer means this teardown runs once for each onCreateView.
        owner.getLifecycle().removeObserver(this);
    }
}
