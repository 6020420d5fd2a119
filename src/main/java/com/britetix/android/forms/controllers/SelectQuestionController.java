/*
 * Shows a select-type form question in one of two layouts, chosen by
 * InlineSelectConditionsEvaluator when the view is created: an inline list of options in an
 * AutofitRecyclerView backed by InlineSelectAdapter, or a SuperSelectView field that opens
 * SelectQuestionActivity for picking. answerChanged checks the same condition again to decide
 * whether to refresh the adapter's selections or the field's text. In the field layout the
 * inherited title, description and validation text view fields are pointed at SuperSelectView's
 * own views. updateReadonly disables both the field's click target and the adapter.
 */
package com.britetix.android.forms.controllers;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.SelectAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.activities.SelectQuestionActivity;
import com.britetix.android.forms.presentation.adapters.InlineSelectAdapter;
import com.britetix.android.forms.presentation.util.InlineSelectConditionsEvaluator;
import com.britetix.android.forms.presentation.views.AutofitRecyclerView;
import com.britetix.android.forms.presentation.views.SuperSelectView;
import com.britetix.android.forms.util.Utils;

public class SelectQuestionController extends QuestionController {

    @BindView(R.id.inline_select_list)
    public AutofitRecyclerView inlineSelectList;
    @BindView(R.id.super_select_view)
    public SuperSelectView superSelectView;

    public SelectAnswer answer;
    /**
     * Only set in the inline layout and null otherwise, which is why each use checks it for null.
     */
    public InlineSelectAdapter inlineSelectAdapter;

    public SelectQuestionController(@NonNull SelectAnswer answer) {
        this.answer = answer;
    }

    @Override
    public void answerChanged(@NonNull Answer answer) {
        super.answerChanged(answer);

        // There is nothing to refresh before the view is created or once it is detached.
        if (!isAttachedToView()) {
            return;
        }

        SelectAnswer selectAnswer = (SelectAnswer) answer;
        // Inline layout: the adapter gets the answer's current selections and redraws every row.
        // Field layout: the text update is posted to the UI thread.
        if (InlineSelectConditionsEvaluator.shouldInlineSelectShow(selectAnswer, requireActivity())) {
            if (inlineSelectAdapter != null) {
                inlineSelectAdapter.setSelections(selectAnswer.copyAnswer());
                inlineSelectAdapter.notifyDataSetChanged();
            }
        }
        else {
            BaseActivity.queueOnUiThread(this::updateTextView);
        }
    }

    @Override
    public void onClearClicked() {
        answer.clearAnswer();
        // Only the inline list is redrawn here; the field's text is not touched by this method.
        if (inlineSelectAdapter != null) {
            inlineSelectAdapter.notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public View onCreateQuestionView(@NonNull FormTrackingActivity activity, @NonNull ViewGroup container) {
        View rootView = View.inflate(activity, R.layout.material_select_answer_view, null);
        onViewsBound(ButterKnife.bind(this, rootView));

        if (InlineSelectConditionsEvaluator.shouldInlineSelectShow(answer, activity)) {
            // The inline layout is wrapped with createQuestionContainerView, while the field
            // layout goes through configureQuestionView further down.
            rootView = createQuestionContainerView(activity, rootView);

            superSelectView.setVisibility(View.GONE);

            inlineSelectAdapter = new InlineSelectAdapter(activity, answer);
            inlineSelectList.setAdapter(inlineSelectAdapter);
        }
        else {
            // Redirecting the inherited text view fields to SuperSelectView's views makes
            // updateSuperEditText and other inherited code write into the field.
            descriptionTextView = superSelectView.getDescriptionTextVIew();
            titleTextView = superSelectView.geTitleTextView();
            validationTextView = superSelectView.getValidationTextView();
            inlineSelectList.setVisibility(View.GONE);

            // The answer's path is passed as an extra so SelectQuestionActivity can work on this
            // same answer.
            superSelectView.getClickableLayout().setOnClickListener(v -> {
                Intent intent = new Intent(requireActivity(), SelectQuestionActivity.class);
                intent.putExtra("com.britetix.android.forms.presentation.activities.SelectQuestionActivity.answerPath", answer.getPath());
                requireActivity().startActivity(intent);
            });

            // These run after the text view fields have been redirected, so they fill the
            // SuperSelectView.
            updateTextView();
            updateSuperEditText();
            rootView = configureQuestionView(rootView);
        }

        return rootView;
    }

    @Override
    public void updateReadonly(boolean readOnly) {
        super.updateReadonly(readOnly);
        // Applied in both layouts; in the inline layout the field is hidden but still bound.
        superSelectView.getClickableLayout().setEnabled(!readOnly);
        if (inlineSelectAdapter != null) {
            inlineSelectAdapter.setReadonly(readOnly);
        }
        if (readOnly) {
            superSelectView.getEditText().setTextColor(ContextCompat.getColor(requireActivity(), R.color.read_only_primary));
        }
        else {
            superSelectView.getEditText().setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
        }
    }

    public void updateSuperEditText() {
        Answer answer = getAnswer();
        titleTextView.setText(answer.getTitle());

        String description = answer.getDescription();
        // A null or empty description is blanked and hidden; otherwise it is shown and also set as
        // the content description for accessibility.
        if (description == null || description.length() == 0) {
            descriptionTextView.setText("");
            descriptionTextView.setVisibility(View.GONE);
        }
        else {
            descriptionTextView.setText(description);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setContentDescription(description);
        }

        // Web links are enabled on the description in both cases.
        Utils.enableWebLinks(descriptionTextView);
    }

    public final void updateTextView() {
        // Shows the displayable answer when one exists; otherwise a placeholder, multi_select_item
        // when the question is not multiselect and multi_select_items when it is.
        if (answer.hasAnswer()) {
            superSelectView.getEditText().setText(answer.getDisplayableAnswer());
        }
        else if (!getAnswer().getQuestion().isMultiselect()) {
            superSelectView.getEditText().setText(R.string.multi_select_item);
        }
        else {
            superSelectView.getEditText().setText(R.string.multi_select_items);
        }
    }

    @Override
    public SelectAnswer getAnswer() {
        return answer;
    }

}
