/*
 * Answer holding a scanned barcode as a plain string, which is saved and parsed unchanged. Its
 * preview is null, so group previews skip it.
 */
package com.britetix.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;

import com.britetix.android.forms.controllers.BarcodeQuestionController;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.BarcodeQuestion;
import com.britetix.android.forms.util.Utils;

import java.text.ParseException;

public class BarcodeAnswer extends Answer {

  public String answer;
  public BarcodeQuestion question;

  public BarcodeAnswer(BarcodeQuestion question, DataModelNode parent, AnswerListener listener) {
    super(parent, listener);
    Utils.assertTrue(question != null);
    this.question = question;
  }

  @Override
  public BarcodeQuestionController createController() {
    return new BarcodeQuestionController(this);
  }

  @Override
  public void clearAnswer() {
    setAnswer(null);
  }

  @Override
  public void clone(Answer source, Context context) {
    // The cast throws ClassCastException if the source is not a BarcodeAnswer. setAnswer runs
    // before the base copy, so a real change notifies listeners.
    BarcodeAnswer sourceAnswer = (BarcodeAnswer) source;
    setAnswer(sourceAnswer.answer);
    super.clone(source, context);
  }

  @Override
  public String getPreviewableAnswer() {
    return null;
  }

  @Override
  public BarcodeQuestion getQuestion() {
    return question;
  }

  @Override
  public String getSavableAnswer() {
    return answer;
  }

  @Override
  public boolean hasAnswer() {
    // An empty string counts as no answer, but it is still stored and saved as is.
    return !TextUtils.isEmpty(answer);
  }

  @Override
  public void parseAnswer(String answer) throws ParseException {
    setAnswer(answer);
  }

  public String getAnswer() {
    return answer;
  }

  /**
   * Setting the same value, or null over null, returns early without notifying. Any other change,
   * including from "" to null, calls answerChanged and marks the answer dirty.
   */
  public void setAnswer(String answer) {
    if (this.answer == null) {
      if (answer == null) {
        return;
      }
    } else if (answer != null && this.answer.equals(answer)) {
      return;
    }
    this.answer = answer;
    answerChanged();
  }
}
