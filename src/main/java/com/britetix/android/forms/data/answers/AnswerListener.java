/*
 * Callback that Answer.answerChanged calls with the changed answer.
 */
package com.britetix.android.forms.data.answers;

import androidx.annotation.NonNull;

public interface AnswerListener {

  public void answerChanged(@NonNull Answer answer);

}
