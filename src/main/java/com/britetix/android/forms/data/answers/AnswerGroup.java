/*
 * One repetition of a repeat answer, holding one child answer for each child question of the
 * RepeatQuestion, created in the question iterator's order. Node name, parent and root are
 * delegated to the owning RepeatAnswer, and getParent returns the RepeatAnswer's parent, not the
 * RepeatAnswer. The path comes from RepeatAnswer.getPath(this), so it is resolved by the repeat.
 * The preview uses the summary expression when it yields text, and otherwise joins the visible
 * child answers, capped at 100 characters.
 */
package com.britetix.android.forms.data.answers;

import android.text.TextUtils;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.expressions.Expression;
import com.britetix.android.forms.data.expressions.ExpressionParser;
import com.britetix.android.forms.data.questions.Question;
import com.britetix.android.forms.data.questions.RepeatQuestion;

import java.util.Iterator;
import java.util.Vector;

/**
 * This is a group of answers that are repeated for every repeat of the parent RepeatAnswer. It is a
 * node in the data model and has a child for every answer among the repeat question's children.
 */
public class AnswerGroup implements DataModelNode {

  public Answer[] answers;
  public RepeatAnswer parent;

  public Expression answerSummary;

  public AnswerGroup(RepeatAnswer parent) {
    this.parent = parent;
    RepeatQuestion repeatQuestion = parent.getQuestion();

    // Create the answers.
    answers = new Answer[repeatQuestion.getChildCount()];
    // The array size comes from getChildCount and values come from the iterator, so both must
    // describe the same number of children, or next() will run out.
    Iterator<Question> questions = repeatQuestion.getChildren();
    for (int i = 0; i < answers.length; i++) {
      Question childQuestion = questions.next();
      // Children are created with this group as their data-model parent, so their paths and roots
      // resolve through the group.
      answers[i] = childQuestion.createAnswer(this, null);

      // Make sure all the listeners of the repeat answer are added as listeners of the newly
      // created answer.
      for (AnswerListener listener : parent.listeners) {
        answers[i].addListener(listener);
      }
    }
  }

  @Override
  public int childCount() {
    return answers.length;
  }

  public void discardFiles() {
    for (Answer answer : answers) {
      answer.discardFiles();
    }
  }

  @Override
  public DataModelNode getChild(int i) {
    return answers[i];
  }

  @Override
  public DataModelNode getChild(String identifier) {
    // Linear search that returns the first child whose question identifier matches; getChildren
    // wraps that result in a one-element vector.
    for (Answer answer : answers) {
      if (answer.getNodeName().equals(identifier)) {
        return answer;
      }
    }
    return null;
  }

  @Override
  public Vector<DataModelNode> getChildren(String identifier) {
    DataModelNode child = getChild(identifier);
    if (child == null) {
      return null;
    }
    Vector<DataModelNode> children = new Vector<DataModelNode>();
    children.add(child);
    return children;
  }

  @Override
  public String getNodeName() {
    return parent.getNodeName();
  }

  @Override
  public DataModelNode getParent() {
    return parent.getParent();
  }

  /**
   * The path of this group, as resolved by the parent repeat answer.
   */
  @Override
  public String getPath() {
    return parent.getPath(this);
  }

  /**
   * Example: visible answers "Bob", "" and "42" give "Bob  |  42". Appending stops once the text
   * reaches 100 characters, but the last append can overshoot, so the result is cut to 100.
   */
  public String getPreview() {
    String summary = null;
    try {
      if (answerSummary != null) {
        summary = answerSummary.getValue();
      }
    } catch (Exception exception) {
      // An evaluation failure is logged and falls through to the joined preview.
      logException("getAnswerSummary", "Answer summary expression evaluation failed", exception);
    }

    if (!TextUtils.isEmpty(summary)) {
      return summary;
    }

    StringBuilder builder = new StringBuilder();
    for (Answer answer : answers) {
      if (builder.length() < 100) {
        if (!answer.getQuestion().isHidden()) {
          String localAnswer = answer.getPreviewableAnswer();
          if (!TextUtils.isEmpty(localAnswer)) {
            if (builder.length() > 0) {
              builder.append("  |  ");
            }
            builder.append(localAnswer);
          }
        }
      } else {
        break;
      }
    }

    return builder.substring(0, Math.min(builder.length(), 100));
  }

  @Override
  public DataModelNode getRoot() {
    return parent.getRoot();
  }

  public final void logException(String methodName, String methodSummary, Exception exception) {
    String exceptionDetail = exception.getClass().getName();
    String exceptionMessage = exception.getMessage();
    if (exceptionMessage != null && exceptionMessage.length() != 0) {
      exceptionDetail += " - " + exceptionMessage;
    }
    FormsLog.logErrorLocally(AnswerGroup.class.getName(), methodName,
        methodSummary + " for answer '"
            + getPath() + "' "
            + exceptionDetail);
  }

  /**
   * A child's parse failure is logged and does not stop the other children or the summary from
   * being parsed. A failed summary parse leaves answerSummary unchanged.
   */
  public void parseExpressions() {
    for (Answer answer : answers) {
      try {
        answer.parseExpressions();
      } catch (FormException exception) {
        logException("AnswerGroup", "Parsing child answer expressions failed", exception);
      }
    }

    try {
      answerSummary = ExpressionParser.parse(this, parent.getQuestion().getAnswerSummaryExpression());
    } catch (Exception exception) {
      logException("parseExpressions", "Answer summary expression parsing failed", exception);
    }
  }

  public void removeAllListeners() {
    for (Answer child : answers) {
      child.removeAllListeners();
    }
  }

  public boolean validate() {
    boolean valid = true;
    for (Answer child : answers) {
      // The non-short-circuit &= makes every child's validate run even after one fails.
      valid &= child.validate();
    }
    return valid;
  }
}
