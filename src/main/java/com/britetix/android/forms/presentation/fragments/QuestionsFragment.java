package com.britetix.android.forms.presentation.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.controllers.QuestionController;
import com.britetix.android.forms.presentation.activities.FormCompletionActivity;
import com.britetix.android.forms.presentation.listeners.OnFragmentSavedStateListener;
import com.britetix.android.forms.presentation.listeners.OnWindowFocusChangedListener;
import com.britetix.android.forms.presentation.views.FormScrollView;
import com.britetix.android.forms.util.KotlinUtils;
import com.britetix.android.forms.util.Utils;

import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Base class to build other fragments off of
 */
public abstract class QuestionsFragment extends Fragment implements
        OnWindowFocusChangedListener {

    @Nullable
    public FormScrollView scrollView;
    @Nullable
    public View topOfQuestionsMarkerView;
    public OnFragmentSavedStateListener fragmentSavedStateListener;
    // Helper data
    @Nullable
    public String answerPath;
    // Controllers
    @Nullable
    public List<QuestionController> controllers;
    // Saved State
    @Nullable
    public String questionToMakeVisible;

    public QuestionsFragment() {
        super();
    }

    public QuestionsFragment(@LayoutRes int layoutId) {
        super(layoutId);
    }

    /**
     * Set the bottom spacing on a form so the user can scroll comfortably up to the latest question
     */
    public void configureFormBottomSpace(LinearLayout container) {
        // Without controllers there is no question count to size the space from, so the margin is
        // left unchanged.
        if (controllers == null) {
            return;
        }

        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) container.getLayoutParams();

        // Short forms (fewer than six questions) get a 300dp bottom margin so the last question
        // can still be scrolled up; longer forms get 100dp.
        if (controllers.size() < 6) {
            containerParams.setMargins(0, 0, 0, Utils.dpToPx(300, getActivity()));
        } else {
            containerParams.setMargins(0, 0, 0, Utils.dpToPx(100, getActivity()));
        }

        container.setLayoutParams(containerParams);
    }

    // region Scrolling helpers

    /**
     * Ensures the question has actually scrolled into view; if it hasn't, the scrolling is retried.
     */
    public void confirmScrollingToQuestion(final QuestionController questionController) {
        if (scrollView == null) {
            return;
        }

        // The check is posted so it runs after pending layout and scroll work. The scroll view is
        // checked again inside because it can be cleared before the post runs.
        scrollView.post(() -> {
            if (scrollView == null) {
                return;
            }

            Rect hitRect = new Rect();
            scrollView.getHitRect(hitRect);

            // A visible question clears the pending identifier, which stops further retries.
            if (questionController.isVisibleOnScreen(hitRect)) {
                // question is visible, we're done
                questionToMakeVisible = null;
            } else {
                // This retry only acts while questionToMakeVisible is still set and names a known
                // question.
                scrollView.post(this::scrollToPreviouslyVisibleQuestion);
            }
        });
    }

    /**
     * Custom method of finding the top-most visible question line item on the screen.
     *
     * @return A question line item if we didn't run into any errors.
     */
    @Nullable
    public QuestionController findTopmostVisibleQuestion() {
        if (scrollView == null || controllers == null) {
            return null;
        }

        Rect hitRect = new Rect();
        scrollView.getHitRect(hitRect);

        try {
            // Controllers are checked in list order, so the first visible one in the list is
            // returned. If the list changes during iteration, the error is logged and null is
            // returned.
            for (QuestionController controller : controllers) {
                if (controller.isVisibleOnScreen(hitRect)) {
                    return controller;
                }
            }
        } catch (ConcurrentModificationException e) {
            FormsLog.logErrorLocally(getClass().getName(), "findTopmostVisibleQuestion", e);
        }

        return null;
    }

    public String getAnswerPath() {
        return answerPath;
    }

    /**
     * Allows implementers of this class to perform some functionality when the activity in which this fragment is stored gets window focus
     */
    public void activityWindowFocusChanged(boolean hasFocus) {
    }

    // endregion

    public int getCardWidth(float oversizeCardWidth, Activity activity) {
        DisplayMetrics $metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics($metrics);
        // Worked example: a width of 1080px with an oversize width of 80 gives (1080 - 80) * 0.95
        // = 950.
        return (int) ((double) ($metrics.widthPixels - oversizeCardWidth) * .95d);
    }

    public void hideKeyboardAndFocus() {
        //assign focus to something that is not a text box
        topOfQuestionsMarkerView.requestFocus();

        // hide the keyboard that may have otherwise been shown by the default focusing of a textbox
        Activity parentActivity = getActivity();
        if (parentActivity == null) {
            return;
        }

        final InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(topOfQuestionsMarkerView.getWindowToken(), 0);
    }

    // region Lifecycle

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved State: If we don't already have a question identifier stored for the next step of the form, then pullup the stored first visible question for the QuestionController
        if (scrollView != null && savedInstanceState != null && TextUtils.isEmpty(questionToMakeVisible)) {
            questionToMakeVisible = savedInstanceState.getString(savedStateFirstVisibleQuestionKey);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a FormCompletionActivity; any other context fails this cast. The
        // activity receives saved-state callbacks and window focus changes.
        final FormCompletionActivity formCompletionActivity = (FormCompletionActivity) context;
        setFragmentSavedStateListener(formCompletionActivity);

        formCompletionActivity.addWindowFocusChangedListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // on tablets, resize the window for the soft keyboard
        if (getActivity() != null && KotlinUtils.isTablet(getActivity())) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (scrollView == null) {
            return;
        }

        // The topmost visible question goes both to the bundle and to the listener. Nothing is
        // saved when no question is visible or answerPath is null.
        QuestionController controller = findTopmostVisibleQuestion();
        if (controller != null && answerPath != null) {
            outState.putString(savedStateFirstVisibleQuestionKey, controller.getQuestionIdentifier());

            final String questionId = controller.getQuestionIdentifier();
            fragmentSavedStateListener.onSavedState(answerPath, questionId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        hideKeyboardAndFocus();
    }

    private static final String savedStateFirstVisibleQuestionKey = "QuestionsActivityFirstVisibleQuestionKey";

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Keyboard hiding and scroll restore happen only on focus gain with a view present.
        // Subclasses are notified of both gain and loss.
        if (hasFocus && getView() != null) {
            hideKeyboardAndFocus();
            scrollToPreviouslyVisibleQuestion();
        }

        activityWindowFocusChanged(hasFocus);
    }

    // endregion

    /**
     * Scrolls the {@link FormScrollView} to restore the previously visible question.
     */
    public void scrollToPreviouslyVisibleQuestion() {
        // This does nothing unless a question identifier is pending, so it is safe to call on
        // every focus change.
        if (scrollView == null || controllers == null || TextUtils.isEmpty(questionToMakeVisible)) {
            return;
        }

        QuestionController visibleQuestionController = null;

        for (QuestionController controller : controllers) {
            if (controller.getQuestionIdentifier().equals(questionToMakeVisible)) {
                visibleQuestionController = controller;
                break;
            }
        }

        // An unknown identifier is cleared so later calls do not keep searching for it.
        if (visibleQuestionController == null) {
            questionToMakeVisible = null;
            return;
        }

        final int verticalOffsetInContainer = visibleQuestionController.getVerticalOffsetInContainer();
        // A negative offset is treated as unusable, and the pending identifier is dropped.
        if (verticalOffsetInContainer < 0) {
            questionToMakeVisible = null;
            return;
        }

        // When the view is not attached, the identifier stays pending so a later focus change can
        // try again.
        if (visibleQuestionController.isAttachedToView()) {
            final QuestionController questionInternalClassVar = visibleQuestionController;
            // Posting on the question's own view lets the scroll start after that view is laid
            // out. The confirmation runs once the one-second animation ends.
            visibleQuestionController.requireView().post(() -> {
                if (null != scrollView) {
                    ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollY", verticalOffsetInContainer).setDuration(1000);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            confirmScrollingToQuestion(questionInternalClassVar);
                        }
                    });
                    animator.start();
                }
            });
        }
    }

    /**
     * Smooth scroll the user to a {@link QuestionController}
     *
     * @param questionController The question to smooth scroll the user to
     */
    public void scrollToQuestion(final QuestionController questionController) {
        final int verticalOffsetInContainer = questionController.getVerticalOffsetInContainer();
        if (verticalOffsetInContainer < 0) {
            questionToMakeVisible = null;
            return;
        }

        // Unlike the restore path, this does not set questionToMakeVisible.
        ObjectAnimator.ofInt(scrollView, "scrollY", verticalOffsetInContainer).setDuration(1000).start();
        confirmScrollingToQuestion(questionController);
    }

    public void setFragmentSavedStateListener(OnFragmentSavedStateListener listener) {
        fragmentSavedStateListener = listener;
    }
}
