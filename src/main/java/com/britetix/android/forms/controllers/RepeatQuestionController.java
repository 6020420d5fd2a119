/*
 * Shows a repeating group of sub-forms as one row per child of a RepeatAnswer, plus an add button.
 * onCreateQuestionView binds the views, wires the add button to answer.addAnswer, wraps the view
 * in the standard container and builds the first rows. Every later answer change queues
 * updateViews on the UI thread, which adds or trims rows to match the child count and refreshes
 * each row's index tag, progress and summary. Tapping a row opens that child's sub-form, either
 * through a local broadcast in stacked mode or by starting RepeatQuestionActivity.
 */
package com.britetix.android.forms.controllers;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.RepeatAnswer;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.activities.RepeatQuestionActivity;
import com.britetix.android.forms.presentation.views.FormProgressCircle;
import com.britetix.android.forms.util.KotlinUtils;
import com.britetix.android.forms.util.Utils;
import com.mikepenz.iconics.view.IconicsImageView;

/**
 * A controller for the repeat item (iterator of questions).
 * <p>
 */
public class RepeatQuestionController extends QuestionController {
    @BindView(R.id.container)
    public LinearLayout tableLayout;
    @BindView(R.id.add_item)
    public LinearLayout addButton;
    @BindView(R.id.repeating)
    public IconicsImageView repeating;
    @BindView(R.id.add_item_text)
    public TextView addItemText;

    public RepeatAnswer answer;
    /**
     * Set by the add button and cleared by the delayed task in updateViews, so that the row built
     * for a newly added child opens its editor on its own.
     */
    public boolean wasJustAdded = false;
    /**
     * Becomes true on the first updateValidation and is never reset here; every later
     * startEditActivity passes it on to the editing screen.
     */
    public boolean validating;

    public RepeatQuestionController(final @NonNull RepeatAnswer answer) {
        this.answer = answer;
    }

    @Override
    @NonNull
    public View onCreateQuestionView(final @NonNull FormTrackingActivity activity, final @NonNull ViewGroup parent) {
        View view = View.inflate(activity, R.layout.material_repeat_answer_view, null);
        onViewsBound(ButterKnife.bind(this, view));
        Theme.configureIconicsImageView(activity, repeating);
        Theme.configureTextView(activity, addItemText);

        // Only the data changes here; the new row appears when answerChanged queues updateViews.
        // Exceptions from addAnswer are logged, not rethrown.
        addButton.setOnClickListener(v -> {
            try {
                wasJustAdded = true;
                answer.addAnswer();
            } catch (Exception e) {
                FormsLog.logError(activity, "RepeatQuestionController", "createView.Button.onClick", e);
            }
        });
        // createQuestionContainerView runs updateAppearance, which can call the overridden
        // updateReadonly, so the bound views must already be set before this call.
        View containerView = createQuestionContainerView(activity, view);
        // Builds the initial rows; onCreateView sets the activity before calling this method, so
        // updateViews does not return early.
        updateViews();
        return containerView;
    }

    @NonNull
    @Override
    public RepeatAnswer getAnswer() {
        return answer;
    }

    /**
     * Rows carry their own delete buttons, so the container's clear button is never made visible
     * and onClearClicked does nothing.
     */
    @Override
    public boolean showClearButton() {
        return false;
    }

    @Override
    public void onClearClicked() {
    }

    @Override
    public void answerChanged(@NonNull final Answer answer) {
        super.answerChanged(answer);
        // The superclass only refreshes the clear button; the rows are rebuilt as a separate
        // queued UI-thread task.
        BaseActivity.queueOnUiThread(RepeatQuestionController.this::updateViews);
    }

    /**
     * Creates a new UI row for every repeating item.
     * Removes rows that do not have answers in the data model.
     */
    public final void updateViews() {
        //Nothing to update until attached to an activity.
        if (getActivity() == null)
            return;

        // Rows match children by position: rows below the smaller count are reused and only the
        // tail changes. With 5 rows and 3 children, rows 3 and 4 are removed; with 2 rows and 4
        // children, rows 2 and 3 are inflated.
        int answerCount = answer.childCount();
        int childCount = tableLayout.getChildCount();

        if (childCount > answerCount) {
            //if the existing child count exceeds the answer count, remove the views.
            int differCount = childCount - answerCount;
            tableLayout.removeViews(answerCount, differCount);
        } else {
            //add any new rows with the data.
            for (int i = childCount; i < answerCount; i++) {
                final View repeatRow = View.inflate(requireActivity(), R.layout.material_repeat_answer_row, null);
                // The listeners read the row's tag when clicked instead of capturing i, because a
                // deletion shifts later children down and the tags are rewritten below.
                repeatRow.findViewById(R.id.layout).setOnClickListener(v -> startEditActivity((Integer) repeatRow.getTag()));
                repeatRow.findViewById(R.id.clear).setOnClickListener(v -> {
                    final int removePosition = (Integer) repeatRow.getTag();
                    AlertDialog.Builder builder = Utils.getAlertDialogBuilder(requireActivity());

                    builder.setTitle(R.string.repeat_question_delete_confirm_title);
                    builder.setMessage(R.string.repeat_question_delete_confirm_message);

                    // Deletes through the answer; the row goes away when the resulting change
                    // reaches updateViews.
                    builder.setPositiveButton(R.string.repeat_question_confirm_delete, (dialog, which) -> answer.deleteAnswer(removePosition));

                    builder.setNegativeButton(R.string.repeat_question_abandon_delete, (dialog, which) -> {
                    });

                    builder.show();
                });

                tableLayout.addView(repeatRow);
                // Each row added in this pass while the flag is set schedules an editor launch for
                // its own index after 500 ms; the flag is only cleared when such a task runs.
                if (wasJustAdded) {
                    new Handler(requireActivity().getMainLooper()).postDelayed(() -> {
                        wasJustAdded = false;
                        startEditActivity((Integer) repeatRow.getTag());
                    }, 500);
                }
            }
        }

        //update tags on the rows. once we remove an item, tags change so we have to make sure we update the tags.
        for (int i = 0; i < answerCount; i++) {
            View view = tableLayout.getChildAt(i);
            view.setTag(i);

            final TextView preview = view.findViewById(R.id.preview);
            view.findViewById(R.id.clear).setEnabled(!isReadOnly());
            if (isReadOnly()) {
                preview.setTextColor(ContextCompat.getColor(requireActivity(), R.color.read_only_primary));
            } else {
                preview.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
            }

            FormProgressCircle progressCircle = view.findViewById(R.id.progress_bar);
            // The percentage is truncated to an int: 2 of 3 questions gives 66. With zero total
            // questions the division yields NaN, which the int cast turns into 0.
            progressCircle.setProgress((int) (((double) answer.getAnswerFormCompletionByIndex(i).getQuestionsCompleted() / (double) answer.getAnswerFormCompletionByIndex(i).getTotalQuestions()) * 100));
            Theme.configureSubFormProgressCircle(requireActivity(), progressCircle);
            Theme.configureTextView(requireActivity(), preview);
            String summary = answer.getAnswerSummary(i);

            // Rows without a summary show the generic edit label instead.
            if (summary == null || summary.length() == 0) {
                preview.setText(R.string.repeat_question_edit);
            } else {
                preview.setText(summary);
            }
        }
    }

    @Override
    public boolean updateValidation() {
        validating = true;
        return super.updateValidation();
    }

    public final void startEditActivity(int answerPosition) {
        // Returns quietly once onDestroy has cleared the activity, for example when the delayed
        // launch fires after the screen has gone.
        if (getActivity() == null) return;

        // Both branches send the path of the child at this index, the group's title and the
        // validating flag; in stacked mode whichever receiver listens for the broadcast shows the
        // sub-form.
        if (KotlinUtils.isStackedMode(requireActivity())) {
            Intent intent = new Intent("com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.Broadcast");
            intent.putExtra("com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.answerPath", answer.getPath(answerPosition));
            intent.putExtra("com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.answerTitle", answer.getTitle());
            intent.putExtra("com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.validating", validating);
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
        } else {
            Intent intent = new Intent(requireActivity(), RepeatQuestionActivity.class);
            intent.putExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.answerPath", answer.getPath(answerPosition));
            intent.putExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.answerTitle", answer.getTitle());
            intent.putExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.validating", validating);
            requireActivity().startActivity(intent);
        }
    }

    @Override
    public void updateReadonly(boolean isReadonly) {
        // The superclass stores readOnly first; updateViews at the end reads isReadOnly() to
        // colour the previews and enable the row delete buttons.
        super.updateReadonly(isReadonly);

        //Disable the X to delete a repeat.
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            View repeatRow = tableLayout.getChildAt(i);
            repeatRow.findViewById(R.id.clear).setEnabled(!isReadonly);
        }

        // Read-only mode blocks adding children, and the label switches to the read-only colour;
        // the theme is reapplied only when editable.
        addButton.setEnabled(!isReadonly);
        addItemText.setTextColor(ContextCompat.getColor(requireActivity(), isReadonly ? R.color.read_only_primary : R.color.color_primary));
        if (!isReadonly) {
            Theme.configureTextView(requireActivity(), addItemText);
        }
        updateViews();
    }
}
