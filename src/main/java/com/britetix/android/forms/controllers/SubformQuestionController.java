package com.britetix.android.forms.controllers;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.RepeatAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.activities.RepeatQuestionActivity;
import com.britetix.android.forms.presentation.views.FormProgressCircle;
import com.britetix.android.forms.util.KotlinUtils;

/**
 * A question controller with a subform.
 *
 */
public class SubformQuestionController extends QuestionController {
    //~ Instance fields --------------------------------------------------------
    @BindView(R.id.preview)
    public TextView preview;
    @BindView(R.id.progress_bar)
    public FormProgressCircle progressBar;
    @BindView(R.id.layout)
    public RelativeLayout layout;
    /**
     * Becomes true once validation has run, and nothing in this class resets it. It is passed to
     * the subform so the subform opens in the same validating state.
     */
    public boolean validating;
    public RepeatAnswer answer;

    //~ Constructors -----------------------------------------------------------
    /**
     * Constructor.
     *
     * @param answer The answer for the question.
     */
    public SubformQuestionController(@NonNull RepeatAnswer answer) {
        this.answer = answer;
    }

    //~ Methods ----------------------------------------------------------------
    /**
     * Called when the state of the {@link Answer} has changed. For example if the answer now has an
     * answer when it didn't before, it should update the UI to override the placeholder view and
     * show the new answer text.
     *
     * @param answer The answer that changed.
     */
    @Override
    public void answerChanged(@NonNull Answer answer) {
        super.answerChanged(answer);
        // The refresh is queued onto the UI thread and skipped when the controller is no longer
        // attached to its view.
        BaseActivity.queueOnUiThread(() -> {
            if (isAttachedToView()) {
                setPreviewText();
                calculateSubFormCompleteness();
            }
        });
    }

    /** Calculates the subform's completeness. */
    public void calculateSubFormCompleteness() {
        // The progress bar is a bound view, so this may only run while the views are bound.
        progressBar.setProgress(answer.getFormCompletion().getCompletionPercentage());
    }

    /**
     * Prevents the parent's clear button from being displayed.
     */
    @Override
    public boolean showClearButton() {
        return false;
    }

    /**
     * Listener to notify the controller that the user has clicked the Clear option in the toolbar
     * menu.
     */
    @Override
    public void onClearClicked() {
        answer.clearAnswer();
    }

    /**
     * Creates the views for this QuestionController.
     */
    @NonNull
    @Override
    public View onCreateQuestionView(@NonNull FormTrackingActivity activity,
            @NonNull ViewGroup parent) {
        View questionView = View.inflate(activity, R.layout.material_subform_answer_view, null);
        // Binding has to come before the listener, preview and progress setup, which use layout,
        // preview and progressBar.
        onViewsBound(ButterKnife.bind(this, questionView));

        layout.setOnClickListener(view -> {
            view.getX();
            startEditActivity();
        });

        setPreviewText();
        calculateSubFormCompleteness();
        return createQuestionContainerView(activity, questionView);
    }

    public final void setPreviewText() {
        // Only the summary at index 0 is shown. A null, empty or whitespace-only summary falls
        // back to the open prompt.
        String previewText = answer.getAnswerSummary(0);
        if (previewText == null || previewText.trim().length() == 0) {
            preview.setText(R.string.subform_question_open);
        } else {
            preview.setText(previewText);
        }
    }

    /**
     * Opens the subform, either by broadcasting to the stacked form view or by starting a
     * {@link RepeatQuestionActivity}, and passes the necessary information.
     */
    public final void startEditActivity() {
        // In stacked mode the subform opens through a local broadcast inside this process instead
        // of a new activity. Both routes pass the same three values (path at index 0, title,
        // validating flag) under different key prefixes.
        if (KotlinUtils.isStackedMode(requireActivity())) {
            Intent intent = new Intent("com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.Broadcast");
            intent.putExtra("com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.answerPath",
                    answer.getPath(0));
            intent.putExtra("com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.answerTitle",
                    answer.getTitle());
            intent.putExtra("com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.validating",
                    validating);
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
        } else {
            Intent intent = new Intent(requireActivity(), RepeatQuestionActivity.class);
            intent.putExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.answerPath",
                    answer.getPath(0));
            intent.putExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.answerTitle",
                    answer.getTitle());
            intent.putExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.validating",
                    validating);
            requireActivity().startActivity(intent);
        }
    }

    /**
     * Marks the subform as validating and updates the validation.
     *
     * @return Is this question valid or not.
     */
    @Override
    public boolean updateValidation() {
        // The flag is set before the base validation and whatever its result, so any later opening
        // of the subform carries the validating state.
        validating = true;
        return super.updateValidation();
    }

    @Override
    public RepeatAnswer getAnswer() {
        return answer;
    }
}
