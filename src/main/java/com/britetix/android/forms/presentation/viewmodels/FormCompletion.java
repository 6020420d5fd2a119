/*
 * Immutable pair of answered and total question counts, with a rounded percentage.
 */
package com.britetix.android.forms.presentation.viewmodels;

public class FormCompletion {

  public final int totalQuestions;
  public final int questionsCompleted;

  public FormCompletion(int totalQuestions, int questionsCompleted) {
    this.totalQuestions = totalQuestions;
    this.questionsCompleted = questionsCompleted;
  }

  public int getCompletionPercentage() {
    // Uses float division, then rounding. For example, 1 of 3 gives 33.33 and rounds to 33; 0 of 0
    // gives NaN, which rounds to 0.
    return Math.round(((float) questionsCompleted / totalQuestions) * 100);
  }

  public int getQuestionsCompleted() {
    return questionsCompleted;
  }

  public int getTotalQuestions() {
    return totalQuestions;
  }
}
