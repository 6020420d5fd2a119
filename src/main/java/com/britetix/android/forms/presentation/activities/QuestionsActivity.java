/*
 * Base activity for screens that show a scrolling list of question controllers and keep the
 * reader's place in that list. The identifier of the topmost visible question is saved with the
 * instance state. It is read back, from the restored bundle or the launching intent, into
 * questionToMakeVisible. Each time the window gains focus, the scroll view jumps to that
 * question's offset and checks on a later frame, repeating until the question is on screen, which
 * clears the key. Subclasses must set topOfQuestionsMarkerView before onStart, because
 * hideKeyboardAndFocus uses it without a null check.
 */
package com.britetix.android.forms.presentation.activities;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ContentView;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.controllers.QuestionController;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

public abstract class QuestionsActivity extends FormTrackingActivity {
  public NestedScrollView scrollView;
  /**
   * Identifier of the question to scroll to; null or empty means no scroll is pending.
   */
  public String questionToMakeVisible;
  @Nullable public Vector<QuestionController> controllers;
  public View topOfQuestionsMarkerView;

  public QuestionsActivity() {
    super();
  }

  @ContentView
  public QuestionsActivity(@LayoutRes int contentLayoutId) {
    super(contentLayoutId);
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The intent extra uses the same key that onSaveInstanceState writes.
    if (getIntent().hasExtra("QuestionsActivityFirstVisibleQuestionKey")) {
      questionToMakeVisible = getIntent().getStringExtra("QuestionsActivityFirstVisibleQuestionKey");
    }
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Nothing is saved before the scroll view exists, since no question can be found visible
    // without it.
    if (scrollView == null) return;
    if (outState != null) {
      QuestionController topmostVisibleQuestion = findTopmostVisibleQuestion();
      if (topmostVisibleQuestion != null) {
        outState.putString("QuestionsActivityFirstVisibleQuestionKey", topmostVisibleQuestion.getQuestionIdentifier());
      }
    }
  }

  public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restoring is skipped without a scroll view, so any value taken from the intent in onCreate
    // stays.
    if (scrollView == null) return;
    if (savedInstanceState != null) {
      questionToMakeVisible = savedInstanceState.getString("QuestionsActivityFirstVisibleQuestionKey");
    }
  }

  public void onStart() {
    super.onStart();
    hideKeyboardAndFocus();
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && scrollView != null) {
      // This runs on every focus gain, so a pending scroll is retried whenever the window returns
      // to the front.
      hideKeyboardAndFocus();
      scrollToPreviouslyVisibleQuestion();
    }
  }

  public void hideKeyboardAndFocus() {
    // Moving focus to the marker takes it away from any input field; the keyboard is then hidden
    // using the marker's window token.
    topOfQuestionsMarkerView.requestFocus();
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(topOfQuestionsMarkerView.getWindowToken(), 0);
  }

  public void setQuestionToMakeVisible(String questionToMakeVisible) {
    this.questionToMakeVisible = questionToMakeVisible;
  }

  public void scrollToPreviouslyVisibleQuestion() {
    if (scrollView == null || controllers == null || TextUtils.isEmpty(this.questionToMakeVisible)) return;
    QuestionController targetController = null;
    Iterator<QuestionController> iterator = controllers.iterator();

    // Linear search by identifier, where the first match wins.
    while(iterator.hasNext()) {
      QuestionController questionController = iterator.next();
      if (questionController.getQuestionIdentifier().equals(this.questionToMakeVisible)) {
        targetController = questionController;
        break;
      }
    }

    if (targetController == null) {
      // An unknown identifier is dropped so later focus changes do not keep searching for it.
      this.questionToMakeVisible = null;
    } else {
      final int verticalOffsetInContainer = targetController.getVerticalOffsetInContainer();
      // A negative offset counts as unplaceable and clears the key, while an offset of 0 still
      // scrolls to the top.
      if (verticalOffsetInContainer < 0) {
        this.questionToMakeVisible = null;
      } else {
        scrollView.scrollTo(0, verticalOffsetInContainer);
        confirmScrollingToQuestion(targetController);
      }
    }
  }

  // Retries the scroll on a later frame until the question is actually on screen.
  public void confirmScrollingToQuestion(final QuestionController controller) {
    // Posting defers the check until after the scroll is applied; the key is cleared only when the
    // question's view meets the scroll view's hit rectangle.
    scrollView.post(new Runnable() {
      public void run() {
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);
        if (controller.isVisibleOnScreen(scrollBounds)) {
          questionToMakeVisible = null;
        } else {
          scrollView.post(new Runnable() {
            public void run() {
              scrollToPreviouslyVisibleQuestion();
            }
          });
        }

      }
    });
  }

  /**
   * Returns the first controller in list order that reports itself visible, so "topmost" depends
   * on controllers being in layout order.
   */
  public QuestionController findTopmostVisibleQuestion() {
    if (scrollView == null || controllers == null) return null;
    Rect scrollBounds = new Rect();
    scrollView.getHitRect(scrollBounds);

    try {
      Iterator q = controllers.iterator();

      while(q.hasNext()) {
        QuestionController controller = (QuestionController)q.next();
        if (controller.isVisibleOnScreen(scrollBounds)) {
          return controller;
        }
      }
    }
    catch (ConcurrentModificationException e) {
      FormsLog.logErrorLocally(this.getClass().getName(),"findTopmostVisibleQuestion", e);
    }

    return null;
  }
}
