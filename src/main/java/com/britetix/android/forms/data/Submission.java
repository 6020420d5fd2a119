/*
 * Holds one answer per form question, kept both in form order and by question identifier, and acts
 * as the root node that path expressions resolve against. The constructor creates the answers,
 * applies data binding or the form's initial answers, parses their expressions, and may then
 * compute initial values and turn recalculation on. Each answer reports its changes to
 * answerChanged, which runs calculate over every answer unless recalculation is off. A recursion
 * guard turns changes made during a pass into further passes. Header values such as state, last
 * update, error and upload flag are plain fields set by updateState and the setters.
 */
package com.britetix.android.forms.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.ExternalFileAnswer;
import com.britetix.android.forms.data.answers.InitialAnswers;
import com.britetix.android.forms.data.answers.RepeatAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.expressions.PathResolver;
import com.britetix.android.forms.data.questions.Question;
import com.britetix.android.forms.data.sql.SqlEntity;
import com.britetix.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class Submission extends SqlEntity implements Iterable<Answer>, DataModelNode, AnswerListener {

    /**
     * Upload lifecycle status; a new submission starts as UNSAVED and only updateState replaces
     * it.
     */
    public enum State {
        UNSAVED(4), SAVED(3), QUEUED_FOR_UPLOAD(1), UPLOADING(0), UPLOAD_FAILED(2);

        State(int storageValue) {}
    }

    public Form form;
    public Context context;
    public Date submittedAt;
    public String idToServer;
    public String description;
    public Date lastUpdate;
    public State state;
    public String lastError;
    public boolean isUploaded;

    /**
     * Both collections hold the same Answer objects, filled together in the constructor; index i
     * matches the form's i-th question, which clone relies on.
     */
    public Vector<Answer> answersInOrder;
    public HashMap<String, Answer> answersByIdentifier;

    /**
     * Set to true in the constructor; while true, answerChanged and doRecalculation return without
     * doing any work.
     */
    public boolean disableRecalculation;

    public static class AscendingTitleComparator implements Comparator<Submission> {
        @Override
        public int compare(Submission submission1, Submission submission2) {
            // String.compareTo orders titles by character code, so it is case-sensitive: "Zeta"
            // sorts before "alpha".
            return submission1.getForm().getTitle().compareTo(submission2.getForm().getTitle());
        }
    }

    public static class AscendingDateComparator implements Comparator<Submission> {
        @Override
        public int compare(Submission submission1, Submission submission2) {
            Date lastUpdate1 = submission1.getLastUpdate();
            Date lastUpdate2 = submission2.getLastUpdate();
            // A missing date sorts first: two nulls compare equal, and null against a date gives
            // -1.
            if (lastUpdate1 == null) {
                return lastUpdate2 == null ? 0 : -1;
            }
            return lastUpdate2 == null ? 1 : lastUpdate1.compareTo(lastUpdate2);
        }
    }

    public Submission(Form questionForm, Context context, boolean setInitialAnswers,
            String optionalIdToServer) throws ParseException, FormException {
        // Precondition: both the form and the context are non-null.
        Utils.assertTrue(questionForm != null);
        this.form = questionForm;
        Utils.assertTrue(context != null);
        this.context = context;
        this.state = State.UNSAVED;
        this.lastUpdate = new Date();
        // Recalculation stays off while answers are being bound and filled, so no calculate pass
        // runs before the expressions are parsed further down.
        this.disableRecalculation = true;
        // A null or empty id yields a random UUID string; clone and restore pass the existing id
        // so that it is kept.
        this.idToServer = TextUtils.isEmpty(optionalIdToServer)
                ? UUID.randomUUID().toString()
                : optionalIdToServer;

        answersInOrder = new Vector<>(questionForm.getQuestionCount());
        answersByIdentifier = new HashMap<>(questionForm.getQuestionCount());
        for (Question question : questionForm) {
            // This submission is both container and listener, so each answer's changes reach
            // answerChanged.
            Answer answer = question.createAnswer(this /* container */, this /* listener */);
            answersInOrder.add(answer);
            answersByIdentifier.put(question.getIdentifier(), answer);
        }
        // Bound values are applied and then marked clean, so isDirty does not count them as edits.
        if (questionForm.usesDataBinding()) {
            for (Answer answer : answersInOrder) {
                answer.applyDataBinding();
            }
            setClean();
        }
        // The form's initial answers, when it has any, are written into this submission and then
        // marked clean.
        if (setInitialAnswers) {
            InitialAnswers initialAnswers = questionForm.getInitialAnswers();
            if (initialAnswers != null) {
                initialAnswers.setAnswers(this);
                setClean();
            }
        }
        // Runs only after every answer has been created and registered in both collections.
        parseAnswerExpressions();
        // With initial answers requested, each answer computes its initial value, then one full
        // recalculation runs. Otherwise recalculation stays off until enableAnswerRecalculation,
        // as clone and restore do.
        if (setInitialAnswers) {
            for (Answer answer : answersInOrder) {
                answer.calculateInitialAnswer(context);
            }
            disableRecalculation = false;
            recalculateAnswers();
        }
    }

    public void disableAnswerRecalculation() {
        this.disableRecalculation = true;
    }

    public void enableAnswerRecalculation() {
        // recalculation will happen at enablement, to compensate for the fact that we didn't set
        // initial values for the answers in the interim
        for (Answer answer : answersInOrder) {
            answer.initialValueHasBeenSet();
        }
        disableRecalculation = false;
        recalculateAnswers();
    }

    @Override
    public void answerChanged(@NonNull Answer answer) {
        // While recalculation is disabled, changes are dropped entirely; change-tracking
        // attributes are not updated either.
        if (disableRecalculation) {
            return;
        }
        answer.updateChangeTrackingAttributes();
        recalculateAnswers();
    }

    public boolean recalculatingUnderway;  // protects against recursion if recalculation
            // causes answer(s) to change and thus result in another call to this method
    public boolean answerChangedWhileRecalculating;

    /**
     * Trace: a pass changes answer A, whose answerChanged calls back in here; the nested
     * doRecalculation sees the pass underway, sets the flag and returns false. The outer loop then
     * clears the flag and runs another pass, and repeats until a pass changes nothing.
     */
    public final void recalculateAnswers() {
        if (!doRecalculation()) {
            return;
        }
        while (answerChangedWhileRecalculating) {
            answerChangedWhileRecalculating = false;
            doRecalculation();
        }
    }

    /** Returns true if recalculation was performed (false if a no-op) */
    public final boolean doRecalculation() {
        if (disableRecalculation) {
            return false;
        }
        if (recalculatingUnderway) {
            answerChangedWhileRecalculating = true;
            return false;
        }

        recalculatingUnderway = true;
        for (Answer answer : answersInOrder) {
            // Answers are calculated in form order, each given the form's initial answers and this
            // submission.
            answer.calculate(getForm().getInitialAnswers(), this /* submission */);
        }
        recalculatingUnderway = false;
        return true;
    }

    /**
     * Builds a fresh submission with the same form and idToServer without initial answers, so
     * recalculation is off. It then copies the SQL key, the description and each answer by index,
     * which works because both submissions were built from the same form. Expressions are parsed
     * again, one recalculation runs, and the result is marked clean so the clone starts
     * unmodified.
     */
    public Submission clone(Context context) throws ParseException, FormException {
        Submission clone = new Submission(getForm(), context, false, idToServer);
        if (hasSqlKey()) {
            clone.setSqlKey(getSqlKey());
        }
        clone.setDescription(getDescription());

        for (int i = 0; i < answersInOrder.size(); i++) {
            clone.answersInOrder.get(i).clone(this.answersInOrder.get(i), context);
        }
        clone.parseAnswerExpressions();
        clone.enableAnswerRecalculation();
        clone.setClean();
        return clone;
    }

    public void discardAnswerFiles() {
        for (Answer answer : answersInOrder) {
            answer.discardFiles();
        }
    }

    /** Collects the file paths of all answers. */
    public Map<String, String> getAnswerFilePathsByIdentifier() {
        // Each answer adds its own entries; an answer with no files adds none, and the result is
        // empty if no answer has files.
        HashMap<String, String> answerFilePathsByPath = new HashMap<>();
        for (Answer answer : answersInOrder) {
            answer.addFilePaths(answerFilePathsByPath);
        }
        return answerFilePathsByPath;
    }

    /**
     * True only when the path resolves to an ExternalFileAnswer; a path that resolves to nothing
     * gives false.
     */
    public boolean isBase64Encoded(String pathExpression) {
        DataModelNode node = PathResolver.resolve(this, pathExpression);
        return (node instanceof ExternalFileAnswer);
    }

    public Context getContext() {
        return context;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Surrounding whitespace is removed, so "  note " is stored as "note"; null stays null.
        this.description = description == null ? null : description.trim();
    }

    public Form getForm() {
        return form;
    }

    public String getIdToServer() {
        return idToServer;
    }

    public int getAnswerCount() {
        return answersInOrder.size();
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public State getState() {
        return state;
    }

    public String getLastError() {
        return lastError;
    }

    public Date getSubmittedAt() {
        return submittedAt;
    }

    public void setSubmittedAt(Date submittedAt) {
        this.submittedAt = submittedAt;
    }

    /**
     * Returns at the first dirty answer.
     */
    public boolean isDirty() {
        for (Answer answer : answersInOrder) {
            if (answer.isDirty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null lastUpdate keeps the existing timestamp and only fills in the current time when there
     * is none. lastError is always overwritten, so passing null clears it.
     */
    public void updateState(State state, Date lastUpdate, String lastError) {
        this.state = state;
        if (lastUpdate != null) {
            this.lastUpdate = lastUpdate;
        } else if (this.lastUpdate == null) {
            this.lastUpdate = new Date();
        }
        this.lastError = lastError;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.isUploaded = uploaded;
    }

    public Answer getAnswer(String pathExpression) throws FormException {
        DataModelNode node = PathResolver.resolve(this, pathExpression);
        // Anything other than an Answer, including a path that resolves to nothing, raises
        // FormException naming the path.
        if (node != null && (node instanceof Answer)) {
            return (Answer) node;
        }
        throw new FormException("No answer for path '" + pathExpression + "' found in submission");
    }

    /**
     * An empty or null value is accepted only for a repeat node and writes nothing. Otherwise the
     * node is cast to Answer, and a node of another type makes the cast throw ClassCastException.
     */
    public void setAnswer(final String pathExpression, String answerValue, long sqlKey,
            HashMap<String, String> attributes) throws ParseException {
        DataModelNode node = PathResolver.resolve(this, pathExpression);
        if (answerValue == null || answerValue.length() <= 0) {
            Utils.assertTrue(node instanceof RepeatAnswer);
        } else {
            Answer answer = (Answer) node;
            answer.parseAnswer(answerValue);
            answer.setAttributes(attributes, context);
            answer.setSqlKey(sqlKey);
        }
    }

    public void setInitialAnswer(final String pathExpression, final String answerValue,
            boolean onlyForSubform) throws ParseException {
        // With onlyForSubform set, nothing is written when the form reports a non-subform repeat
        // question on the path.
        if (onlyForSubform && form.hasNonSubformRepeatQuestionInPath(pathExpression)) {
            return;
        }
        DataModelNode node = PathResolver.resolve(this, pathExpression);
        if (answerValue == null || answerValue.length() <= 0) {
            Utils.assertTrue(node instanceof RepeatAnswer);
        } else {
            ((Answer) node).parseInitialAnswer(context, answerValue);
        }
    }

    public File setBase64Answer(final String pathExpression, final String base64Answer)
            throws FormException, IOException {
        ExternalFileAnswer answer = (ExternalFileAnswer) PathResolver.resolve(this, pathExpression);
        // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input, before the
        // answer is touched.
        byte[] answerBytes = Base64.decode(base64Answer, Base64.DEFAULT);
        answer.parseAnswer(context, answerBytes);
        String savableAnswer = answer.getSavableAnswer();
        // Returns null when the answer has no savable value.
        return savableAnswer != null ? new File(savableAnswer) : null;
    }

    /** Clears dirty bits */
    public void setClean() {
        for (Answer answer : answersInOrder) {
            answer.setClean();
        }
    }

    public boolean validate() {
        for (Answer answer : answersInOrder) {
            // Stops at the first invalid answer, so validate is not called on the answers after
            // it.
            if (!answer.validate()) {
                return false;
            }
        }
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // DataModelNode methods
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public DataModelNode getRoot() {
        return this;
    }

    @Override
    public DataModelNode getChild(String identifier) {
        // Only top-level identifiers are found here; an unknown identifier gives null.
        return answersByIdentifier.get(identifier);
    }

    @Override
    public DataModelNode getChild(int index) {
        return answersInOrder.get(index);
    }

    @Override
    public int childCount() {
        return answersInOrder.size();
    }

    @Override
    public Vector<DataModelNode> getChildren(String identifier) {
        // Identifiers are map keys, so there is at most one match: the result is a one-element
        // vector, or null when nothing matches.
        DataModelNode child = getChild(identifier);
        if (child == null) {
            return null;
        }
        Vector<DataModelNode> answers = new Vector<>();
        answers.add(child);
        return answers;
    }

    @Override
    public DataModelNode getParent() {
        return null;    // submission by definition is the root, so has no parent
    }

    @Override
    public String getNodeName() {
        return form.getModelName();
    }

    @Override
    public String getPath() {
        // A model named "survey" gives the path "/survey".
        return new StringBuilder("/").append(form.getModelName()).toString();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Iterable methods
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Iterator<Answer> iterator() {
        // Iterates in form order over the live vector, so adding or removing answers during
        // iteration throws ConcurrentModificationException.
        return answersInOrder.iterator();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Helper methods
    /////////////////////////////////////////////////////////////////////////////////////////////

    public final void parseAnswerExpressions() throws FormException {
        // A FormException from any answer ends the loop, and the later answers are left unparsed.
        for (Answer answer : answersInOrder) {
            answer.parseExpressions();
        }
    }
}
