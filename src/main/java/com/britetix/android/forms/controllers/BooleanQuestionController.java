/*
 * Presents a boolean question through a BooleanControl kept in step with a BooleanAnswer. A tap
 * writes the selection straight to the answer, answerChanged posts a refresh of the control to the
 * UI thread, and updateReadonly enables or disables the control and shows the current value again.
 */
package com.britetix.android.forms.controllers;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.BooleanAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.views.BooleanControl;

public class BooleanQuestionController extends QuestionController implements DefaultLifecycleObserver {

	@BindView(R.id.boolean_control)
	public BooleanControl booleanControl;

	/* answer */
	public BooleanAnswer answer;

	// ---------------------------------------------------------------------------------------------

	public BooleanQuestionController(@NonNull BooleanAnswer answer) {
		this.answer = answer;
    }

    @NonNull
	@Override
	public View onCreateQuestionView(@NonNull FormTrackingActivity context, @NonNull ViewGroup parent) {
        View questionView = View.inflate(context, R.layout.material_boolean_answer_view, null);
		onViewsBound(ButterKnife.bind(this, questionView));

        // display initial value
        Boolean value = answer.getAnswer();
        // The answer is a Boolean object, so the value is passed as it is, including null when
        // nothing has been answered.
        booleanControl.setChecked(value);

        booleanControl.setOnBooleanButtonClickListener((selected, v) -> {
            answer.setAnswer(selected);
        });

		return createQuestionContainerView(context, questionView);
	}

	@Override
	public BooleanAnswer getAnswer() {
		return answer;
	}

    @Override
	public void answerChanged(@NonNull Answer answer) {
		super.answerChanged(answer);

        // The lambda reads the value when it runs, not when it is queued, so it shows the latest
        // answer.
        BooleanAnswer finalAnswer = this.answer;
        BaseActivity.queueOnUiThread(() -> {
            if (!isAttachedToView()) {
                return;
            }

            Boolean value = finalAnswer.getAnswer();
            booleanControl.setChecked(value);
        });
	}

    @Override
    public void onClearClicked() {
    	answer.clearAnswer();
    }

	@Override
	public void updateReadonly(boolean readonly) {
		super.updateReadonly(readonly);
        booleanControl.setEnabled(!readonly);
        // The stored value is applied again after the control's enabled state changes.
        booleanControl.setChecked(answer.getAnswer());
	}
}
