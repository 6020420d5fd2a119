/*
 * Abstract base for one answer in a form, which is a leaf node of the expression data model and
 * also a Value that expressions can read through getValue. Subclasses supply the question, the
 * controller and the conversion between the answer and its saved string. The base class evaluates
 * the per-answer expressions that parseExpressions builds from the question, and uses them in
 * calculate, in validation and in completion counting. Every change goes through answerChanged,
 * which marks the answer dirty and notifies listeners until setClean is called. Geostamp and
 * timestamp travel as XML attributes through getAttributes, saveAnswer and setAttributes, and
 * expression failures are logged rather than thrown.
 */
package com.britetix.android.forms.data.answers;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.Locator;
import com.britetix.android.forms.R;
import com.britetix.android.forms.controllers.QuestionController;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.XmlWriter;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.expressions.Expression;
import com.britetix.android.forms.data.expressions.ExpressionParser;
import com.britetix.android.forms.data.expressions.Value;
import com.britetix.android.forms.data.questions.Question;
import com.britetix.android.forms.data.sql.SqlEntity;
import com.britetix.android.forms.presentation.viewmodels.FormCompletion;
import com.britetix.android.forms.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public abstract class Answer extends SqlEntity implements DataModelNode, Value {

  // Expressions.
  public Expression dynamicTitle;
  public Expression dynamicDescription;
  /**
   * Readonly, relevant, required and constraint are checked to be boolean in parseExpressions. A
   * null field means the question declared no such expression, and the matching getter then
   * returns a fixed default.
   */
  public Expression readonly;
  public Expression relevant;
  public Expression required;
  /**
   * When non-null, calculate re-evaluates this on every pass and parses the result into the
   * answer, unless the answer is readonly or irrelevant.
   */
  public Expression calculated;
  /**
   * Applied only while initialValueMayNeedSetting is true, so it runs once per period in which the
   * answer is relevant rather than on every calculate.
   */
  public Expression calculatedInitialAnswer;
  public Expression constraint;

  /**
   * Set by answerChanged and cleared only by setClean; clone does not copy it.
   */
  public boolean isDirty;

  /**
   * This is the data model parent of this answer. All answers should have a parent in the form data
   * model.
   */
  public DataModelNode parent;

  /**
   * Filled by updateChangeTrackingAttributes or setAttributes, and written out by getAttributes as
   * the "geostamp" attribute.
   */
  public Location geostamp;

  /**
   * Filled by updateChangeTrackingAttributes or setAttributes, and written out by getAttributes as
   * the "timestamp" attribute.
   */
  public Date timestamp;

  /**
   * Starts true and is set back to true when calculate finds the answer irrelevant, so initial
   * values are applied again once it becomes relevant.
   */
  public boolean initialValueMayNeedSetting = true;

  /**
   * Listeners are notified in insertion order by answerChanged; null listeners are never added.
   */
  public Vector<AnswerListener> listeners = new Vector<AnswerListener>();

  /**
   * @param parent The form data model parent of this answer. Must not be null.
   * @param listener An optional listener that will be notified when the answer is changed.
   */
  public Answer(DataModelNode parent, AnswerListener listener) {
    this.parent = parent;
    // A parent is required because getPath and getRoot delegate to it without a null check.
    Utils.assertTrue(parent != null);
    if (listener != null) {
      listeners.add(listener);
    }
  }

  public abstract QuestionController createController();

  public void addListener(AnswerListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  /**
   * Marks the answer dirty before notifying, so listeners already see isDirty() as true.
   */
  public void answerChanged() {
    isDirty = true;
    for (AnswerListener listener : listeners) {
      listener.answerChanged(this);
    }
  }

  public abstract void clearAnswer();

  /**
   * Example: an answer that is relevant and not yet initialised first evaluates its calculated
   * initial value, then applies initialAnswers in that order, and clears the flag. On later passes
   * only the calculated expression runs. If the answer becomes irrelevant, it is cleared and the
   * flag is re-armed instead.
   */
  public void calculate(InitialAnswers initialAnswers, Submission submission) {
    if (!isRelevant()) {
      clearAnswer();
      initialValueMayNeedSetting = true;

    } else {

      if (initialValueMayNeedSetting) {
        if (calculatedInitialAnswer != null) {
          calculateInitialAnswer(submission.getContext());
        }
        if (initialAnswers != null) {
          initialAnswers.setToInitialValue(this, submission.getContext());
        }
        initialValueMayNeedSetting = false;
      }

      // Initial values above are still applied to readonly answers; only the calculated expression
      // is skipped.
      if (isReadonly()) {
        // Readonly questions will not be calculated.
        return;
      }
      if (isCalculated()) {
        String answerString = null;
        try {
          answerString = calculated.getValue();
        } catch (Exception exception) {
          logEvaluationException("calculate", exception);
          return;
        }
        try {
          parseAnswer(answerString);
        } catch (ParseException exception) {
          logEvaluationException("calculate", exception);
          clearAnswer();
        }
      }
    }
  }

  /**
   * Errors from the expression and from parseInitialAnswer are both logged, and neither is thrown.
   * On failure the flag set by parseInitialAnswer is not cleared here.
   */
  public void calculateInitialAnswer(Context context) {
    if (calculatedInitialAnswer == null) {
      return;
    }
    String answerString = null;
    try {
      answerString = calculatedInitialAnswer.getValue();
    } catch (Exception exception) {
      logEvaluationException("calculatedInitialAnswer", exception);
      return;
    }
    try {
      parseInitialAnswer(context, answerString);
    } catch (Exception exception) {
      FormsLog.logErrorLocally(getClass().getName(), "setInitialAnswer", exception);
    }
  }

  /**
   * Copies only the base attributes and the initial-value flag, not expressions, listeners or
   * isDirty. Subclasses copy their own answer and then call this.
   */
  public void clone(Answer source, Context context) {
    geostamp = source.geostamp;
    timestamp = source.timestamp;
    initialValueMayNeedSetting = source.initialValueMayNeedSetting;
  }

  public HashMap<String, String> getAttributes() {
    // Returns null rather than an empty map when neither attribute is set, and saveAnswer passes
    // that null straight to the writer.
    if (geostamp == null && timestamp == null) {
      return null;
    }
    HashMap<String, String> attributes = new HashMap<String, String>();
    if (geostamp != null) {
      attributes.put("geostamp", LocationAnswer.locationToString(geostamp));
    }
    if (timestamp != null) {
      // The pattern gives local date and time followed by a numeric zone offset in the +hhmm form.
      // setAttributes parses with the same pattern, so values round-trip.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.US);
      attributes.put("timestamp", formatter.format(timestamp));
    }
    return attributes;
  }

  /**
   * A dynamic description that is null, blank after trimming or fails to evaluate falls back to
   * the question's static description.
   */
  public String getDescription() {
    if (dynamicDescription != null) {
      try {
        String dynamicDescriptionValue = dynamicDescription.getValue();
        if (dynamicDescriptionValue != null) {
          dynamicDescriptionValue = dynamicDescriptionValue.trim();
          if (dynamicDescriptionValue.length() > 0) {
            return dynamicDescriptionValue;
          }
        }
      } catch (Exception exception) {
        logEvaluationException("getDescription", exception);
      }
    }

    return getQuestion().getStaticDescription();
  }

  /**
   * Each answer counts as at most one question. For example, a countable answer with a value gives
   * (1, 1), one without gives (1, 0), and a hidden, irrelevant, readonly or resource answer gives
   * (0, 0).
   */
  public FormCompletion getFormCompletion() {
    boolean countable = isAnswerCountable();
    int total = countable ? 1 : 0;
    int answered = countable && hasAnswer() ? 1 : 0;
    return new FormCompletion(total, answered);
  }

  public Location getGeostamp() {
    return geostamp;
  }

  @Override
  public String getNodeName() {
    return getQuestion().getIdentifier();
  }

  @Override
  public DataModelNode getParent() {
    return parent;
  }

  @Override
  public String getPath() {
    // Example: a parent path "/form" and a question identifier "age" give "/form/age".
    return parent.getPath() + "/" + getNodeName();
  }

  @Override
  public DataModelNode getRoot() {
    return parent.getRoot();
  }

  public abstract String getPreviewableAnswer();

  public abstract Question getQuestion();

  public abstract String getSavableAnswer();

  public Date getTimestamp() {
    return timestamp;
  }

  /**
   * Uses the same fallback rule as getDescription. When the static title is null as well, the
   * question identifier is shown.
   */
  public String getTitle() {
    if (dynamicTitle != null) {
      try {
        String dynamicTitleValue = dynamicTitle.getValue();
        if (dynamicTitleValue != null) {
          dynamicTitleValue = dynamicTitleValue.trim();
          if (dynamicTitleValue.length() > 0) {
            return dynamicTitleValue;
          }
        }
      } catch (Exception exception) {
        logEvaluationException("getTitle", exception);
      }
    }

    Question question = getQuestion();
    String staticTitle = question.getStaticTitle();
    return staticTitle == null ? question.getIdentifier() : staticTitle;
  }

  /**
   * Checks in the same order as validate but returns a message. An unanswered required answer
   * reports the required error even when its constraint would also fail. An empty custom
   * constraint message falls back to the generic string.
   */
  public String getValidationError(Context context) {
    if (!isRelevant()) {
      return null;
    }

    if (isRequired()) {
      if (!hasAnswer()) {
        return context.getString(R.string.form_completion_required_answer_error);
      }
    }

    if (!passesConstraint()) {
      String customErrorMessage = getQuestion().getConstraintError();
      if (customErrorMessage != null
          && customErrorMessage.length() > 0) {
        return customErrorMessage;
      }
      return context.getString(R.string.form_completion_constraint_failed_answer_error);
    }

    return null;
  }

  @Override
  public String getValue() {
    return getSavableAnswer();
  }

  @Override
  public boolean hasValue() {
    return hasAnswer();
  }

  public abstract boolean hasAnswer();

  public void initialValueHasBeenSet() {
    initialValueMayNeedSetting = false;
  }

  /**
   * Resource answers, hidden questions, readonly answers and irrelevant answers never count toward
   * form completion.
   */
  public boolean isAnswerCountable() {
    return !getQuestion().isHidden()
        && isRelevant()
        && !isReadonly()
        && !(this instanceof ResourceAnswer);
  }

  public boolean isCalculated() {
    return (calculated != null);
  }

  public boolean isDirty() {
    return isDirty;
  }

  /**
   * Evaluation failures and null results both give false.
   */
  public boolean isReadonly() {
    if (readonly == null) {
      return false;
    }
    boolean readonly = false;
    try {
      Boolean result = this.readonly.asBoolean().getBooleanValue();
      readonly = (result != null && result.booleanValue());
    } catch (Exception exception) {
      logEvaluationException("isReadonly", exception);
    }
    return readonly;
  }

  /**
   * With no expression the answer is relevant. An evaluation failure or a null result makes it
   * irrelevant, so calculate will clear it and validation will skip it.
   */
  public boolean isRelevant() {
    if (relevant == null) {
      return true;
    }
    boolean relevant = false;
    try {
      Boolean result = this.relevant.asBoolean().getBooleanValue();
      relevant = (result != null && result.booleanValue());
    } catch (Exception exception) {
      logEvaluationException("isRelevant", exception);
    }
    return relevant;
  }

  /**
   * Evaluation failures and null results both give false, so a broken required expression never
   * blocks the user.
   */
  public boolean isRequired() {
    if (required == null) {
      return false;
    }
    boolean required = false;
    try {
      Boolean result = this.required.asBoolean().getBooleanValue();
      required = (result != null && result.booleanValue());
    } catch (Exception exception) {
      logEvaluationException("isRequired", exception);
    }
    return required;
  }

  /**
   * True only for required answers the user must fill in, since calculated and readonly answers
   * get their values elsewhere.
   */
  public boolean isRequiredFromUser() {
    return isRequired() && !isCalculated() && !isReadonly();
  }

  public final void logEvaluationException(String methodName, Exception exception) {
    // The message includes the exception class and, when non-empty, its message.
    String exceptionDetail = exception.getClass().getName();
    String exceptionMessage = exception.getMessage();
    if (exceptionMessage != null && exceptionMessage.length() != 0) {
      exceptionDetail += " - " + exceptionMessage;
    }
    FormsLog.logErrorLocally(getClass().getName(), methodName,
        "Expression evaluation failed for answer '"
        + getQuestion().getPath() + " "
        + exceptionDetail);
  }

  /**
   * Utility method that sub-classes can use to parse expressions.
   * The caller must check each type according to each expression type.
   */
  public Expression parseExpression(String expression, String expressionName) throws FormException {
    // Any parser exception is wrapped in a FormException naming the expression, the question
    // identifier and the root node name, plus the cause's message when it has one.
    try {
      return ExpressionParser.parse(this, expression);
    } catch (Exception exception) {
      String error = "Failed to parse " + expressionName + " expression for '"
          + getQuestion().getIdentifier()
          + "' in '" + getRoot().getNodeName() + "'";
      if (!TextUtils.isEmpty(exception.getMessage())) {
        error += ": " + exception.getMessage();
      }
      throw new FormException(error, exception);
    }
  }

  /**
   * Sub-classes can implement this method to parse their specific expressions.
   */
  public void parseExpressions() throws FormException {
    // Parses in a fixed order and throws at the first parse failure or non-boolean condition, so
    // expressions after that point keep their previous values.
    Question question = getQuestion();
    dynamicTitle = parseExpression(question.getDynamicTitleExpression(), "dynamic title");
    dynamicDescription = parseExpression(question.getDynamicDescriptionExpression(), "dynamic description");
    required = parseExpression(question.getRequiredExpression(), "required");
    if (required != null && !required.isBoolean()) {
      throw new FormException("Form 'required' expression does not evaluate to boolean");
    }
    relevant = parseExpression(question.getRelevantExpression(), "relevant");
    if (relevant != null && !relevant.isBoolean()) {
      throw new FormException("Form 'relevant' expression does not evaluate to boolean");
    }
    readonly = parseExpression(question.getReadonlyExpression(), "readonly");
    if (readonly != null && !readonly.isBoolean()) {
      throw new FormException("Form 'readonly' expression does not evaluate to boolean");
    }
    calculated = parseExpression(question.getCalculatedExpression(), "calculated");
    constraint = parseExpression(question.getConstraintExpression(), "constraint");
    if (constraint != null && !constraint.isBoolean()) {
      throw new FormException("Form 'constraint' expression does not evaluate to boolean");
    }
    calculatedInitialAnswer = parseExpression(question.getCalculatedInitialAnswerExpression(),
        "calculatedInitialAnswer");
  }

  /**
   * Sub-classes must implement their specific answer parsing methods here.
   * This method should clear any previous answer.
   *
   * @param answer The answer as returned by {@link #getSavableAnswer()}.
   * If this string is empty or null this generally indicates the question
   * has been skipped.
   * @throws ParseException If this string cannot be parsed. The answer should be cleared if
   * an exception is thrown.
   */
  public abstract void parseAnswer(String answer) throws ParseException;

  /**
   * Parse an initial answer. This method can be implemented by subclasses.
   */
  public void parseInitialAnswer(Context context, String answer) throws ParseException {
    // Clears the flag only when parseAnswer succeeds, because a ParseException skips the
    // assignment.
    parseAnswer(answer);
    initialValueMayNeedSetting = false;
  }

  /**
   * With no expression the answer passes. A failed evaluation or a null result makes it fail, so
   * constraint errors surface as validation errors.
   */
  public boolean passesConstraint() {
    if (constraint == null) {
      return true;
    }
    boolean passes = false;
    try {
      Boolean result = constraint.asBoolean().getBooleanValue();
      passes = (result != null ? result.booleanValue() : passes);
    } catch (Exception exception) {
      logEvaluationException("passesConstraint", exception);
    }
    return passes;
  }

  public void removeAllListeners() {
    listeners.removeAllElements();
  }

  public boolean removeListener(AnswerListener listener) {
    return listener != null ? listeners.remove(listener) : false;
  }

  public void saveAnswer(XmlWriter writer, boolean includeAttachments) throws IOException {
    // The element is named by the question identifier. The base class ignores includeAttachments.
    writer.writeElement(getQuestion().getIdentifier(), getAttributes(), getSavableAnswer());
  }

  /**
   * Adds any file paths included in this answer to the given map. Does nothing by default.
   */
  public void addFilePaths(Map<String, String> paths) {
  }

  /**
   * Applies data binding. Does nothing by default; sub-classes may override.
   */
  public void applyDataBinding() {

  }

  /**
   * Refreshes the geostamp and timestamp when an answer exists and the question tracks them,
   * or clears both when there is no answer.
   */
  public void updateChangeTrackingAttributes() {
    // When an answer exists but the question does not track geostamp or timestamp, the previous
    // value of that field is kept.
    if (hasAnswer()) {
      if (getQuestion().geostampAnswer()) {
        geostamp = Locator.currentLocation();
      }
      if (getQuestion().timestampAnswer()) {
        timestamp = new Date();
      }
    } else {
      geostamp = null;
      timestamp = null;
    }
  }

  public void setAttributes(HashMap<String, String> attributes, Context context) {
    // Both fields are reset first, so a missing, empty or unparseable attribute leaves that field
    // null.
    geostamp = null;
    timestamp = null;
    if (attributes != null && !attributes.isEmpty()) {
      String geostampValue = attributes.get("geostamp");
      if (TextUtils.isEmpty(geostampValue)) {
        geostamp = null;
      } else {
        try {
          // A parse failure is logged with the context and does not stop the timestamp from being
          // read.
          geostamp = LocationAnswer.stringToLocation(geostampValue);
        } catch (Exception exception) {
          FormsLog.logError(context, Answer.class.getSimpleName(), "parseGeostampAttribute", exception);
        }
      }

      String timestampValue = attributes.get("timestamp");
      if (TextUtils.isEmpty(timestampValue)) {
        timestamp = null;
      } else {
        try {
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.US);
          timestamp = formatter.parse(timestampValue);
        } catch (Exception exception) {
          FormsLog.logError(context, Answer.class.getSimpleName(), "parseTimestampAttribute", exception);
        }
      }
    }
  }

  public void setClean() {
    isDirty = false;
  }

  /**
   * Irrelevant answers always pass. Otherwise a required answer must have a value, and then the
   * constraint decides.
   */
  public boolean validate() {
    if (!isRelevant()) {
      return true;
    }
    if (isRequired()) {
      if (!hasAnswer()) {
        return false;
      }
    }
    return passesConstraint();
  }

  /**
   * Deletes any files associated with this answer. Does nothing by default.
   */
  public void discardFiles() {
  }

  @Override
  public Vector<DataModelNode> getChildren(String identifier) {
    return null;
  }

  @Override
  public DataModelNode getChild(String identifier) {
    return null;
  }

  @Override
  public DataModelNode getChild(int i) {
    return null;
  }

  @Override
  public int childCount() {
    return 0;
  }
}
