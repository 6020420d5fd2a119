/*
 * Removes orphaned rows from the form tables in small steps, so that repeated calls to advance
 * with a time budget can spread the work out. The steps run in a fixed order. First, deleted forms
 * that no submission refers to are removed. Next go questions whose form is gone, then question
 * items and attributes whose question is gone. Last go answers whose submission is gone, or, for
 * initial answers, whose question is gone. Each enumerate step stores keys in fields, and a later
 * remove step consumes those keys and nulls them. Because of this, state and the fields carry
 * progress from one call to the next.
 */
package com.britetix.android.forms.data.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A garbage collection task for Forms.  It is iterative to allow execution to be stopped at
 * any time either by finishing the single iteration or by stopping the iteration if the total
 * time allotted has been exceeded.  It prevents a blocking garbage collection that
 * occurs all at once for all the forms.
 */
public final class FormsSqlGarbageCollector {

    public enum State {
        ENUMERATE_SUBMISSION_FORMS,
        REMOVE_FORMS,
        ENUMERATE_QUESTIONS,
        ENUMERATE_LIVE_FORMS,
        REMOVE_QUESTIONS,
        ENUMERATE_QUESTION_ITEMS,
        ENUMERATE_QUESTION_ATTRIBUTES,
        ENUMERATE_LIVE_QUESTIONS,
        REMOVE_QUESTION_ITEMS,
        REMOVE_QUESTION_ATTRIBUTES,
        ENUMERATE_ANSWERS,
        ENUMERATE_INITIAL_ANSWERS,
        ENUMERATE_LIVE_SUBMISSIONS,
        REMOVE_ANSWERS
    }

    public SQLiteDatabase database;
    /**
     * The next step to run. It changes only after a step finishes, so a call that runs out of time
     * resumes at this step on the next call.
     */
    public State state;
    public long startMillis;
    public long maxStepRunTimeMillis;
    /**
     * Built by ENUMERATE_SUBMISSION_FORMS and consumed, then cleared, by REMOVE_FORMS.
     */
    public String formsRemovalWhereClause;
    /**
     * Snapshots of row key to parent key. Each one is taken just before its remove step and nulled
     * afterwards.
     */
    public Map<Long, Long> questionKeysToFormKey;
    public Map<Long, Long> answerKeysToSubmissionKey;
    public Map<Long, Long> itemKeysToQuestionKey;
    public Map<Long, Long> attributeKeysToQuestionKey;
    public Map<Long, Long> initialAnswerKeysToQuestionKey;
    public long[] liveFormKeys;
    public long[] liveQuestionKeys;
    public long[] liveSubmissionKeys;

    public FormsSqlGarbageCollector(SQLiteDatabase writableDatabase) {
        database = writableDatabase;
        state = State.ENUMERATE_SUBMISSION_FORMS;
    }

    /**
     * Advances the garbage collector.
     *
     * @param startTime   the time in milliseconds from which the allowed run time is measured
     * @param allowedTime the run time in milliseconds allowed since startTime
     * @return true when finished, or false if run time exceeded
     */
    public boolean advance(long startTime, long allowedTime) {
        this.startMillis = startTime;
        this.maxStepRunTimeMillis = allowedTime;

        // The budget is checked only between steps, so a single step can run past it. For example,
        // with startTime 1000 and allowedTime 50, a check at 1030 runs one more step, while a
        // check at 1060 stops. If the budget is already spent on entry, no step runs and false is
        // returned.
        while (System.currentTimeMillis() - startMillis < maxStepRunTimeMillis) {
            switch (state) {

                case ENUMERATE_SUBMISSION_FORMS:
                    // Find all the submission forms.  Deleted forms with
                    // submissions will not be actually deleted.
                    Cursor cursor = database.query("Submission",
                            new String[]{"FormKey"}, null, null, null, null, null);
                    // Holds the FormKey of every submission row, so the same form appears once per
                    // submission. It stays null when the Submission table is empty, because of the
                    // moveToFirst guard.
                    long[] liveFormsForSubmissions = null;
                    try {
                        if (cursor.moveToFirst()) {
                            liveFormsForSubmissions = new long[cursor.getCount()];
                            for (int i = 0; i < liveFormsForSubmissions.length; ++i) {
                                liveFormsForSubmissions[i] = cursor.getLong(0);
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        cursor.close();
                    }

                    // Only forms flagged deleted are candidates. When any submission exists, forms
                    // referenced by submissions are excluded, so a deleted form with submissions
                    // survives. With no submissions at all, every deleted form is removed.
                    formsRemovalWhereClause = "IsDeleted=1";
                    if (liveFormsForSubmissions != null && liveFormsForSubmissions.length > 0) {
                        formsRemovalWhereClause += " AND Key NOT IN "
                                + FormsSqlHelper.whereClauseList(liveFormsForSubmissions);
                    }
                    state = State.REMOVE_FORMS;
                    break;

                case REMOVE_FORMS:
                    int deletedFormsCount = database.delete("Form", formsRemovalWhereClause, null);
                    if (deletedFormsCount != 0) {
                        FormsLog.logInfo(FormSql.class.getSimpleName(),
                                Integer.toString(deletedFormsCount) + " deleted forms garbage collected.");
                    }
                    formsRemovalWhereClause = null;

                    state = State.ENUMERATE_QUESTIONS;
                    break;

                case ENUMERATE_QUESTIONS:
                    // Taken after the form removal, so questions of forms removed just before now
                    // point at missing forms.
                    questionKeysToFormKey = FormsSqlHelper.mapPrimaryKeysToForeignKey(
                            database, "Question", "Key",
                            "FormKey");
                    state = State.ENUMERATE_LIVE_FORMS;
                    break;

                case ENUMERATE_LIVE_FORMS:
                    // getFormKeys does not filter deleted forms, so deleted forms kept for their
                    // submissions still count as live and keep their questions.
                    liveFormKeys = FormSql.getFormKeys(database);
                    state = State.REMOVE_QUESTIONS;
                    break;

                case REMOVE_QUESTIONS:
                    // Uses the question-to-form map and the live form keys from the two steps
                    // before. The count is used only for logging.
                    int deletedQuestionsCount = FormsSqlHelper.garbageCollectRows(database, "Question",
                            questionKeysToFormKey, liveFormKeys);
                    if (deletedQuestionsCount != 0) {
                        FormsLog.logInfo("QuestionSql",
                                Integer.toString(deletedQuestionsCount) + " questions garbage collected.");
                    }

                    // Dropped once used, so the maps are not held between calls.
                    questionKeysToFormKey = null;
                    liveFormKeys = null;

                    state = State.ENUMERATE_QUESTION_ITEMS;
                    break;

                case ENUMERATE_QUESTION_ITEMS:
                    // Taken after question removal, so items and attributes of questions removed
                    // just before are seen against the reduced question set.
                    itemKeysToQuestionKey = FormsSqlHelper.mapPrimaryKeysToForeignKey(
                            database, "QuestionItem", "Key",
                            "QuestionKey");
                    state = State.ENUMERATE_QUESTION_ATTRIBUTES;
                    break;

                case ENUMERATE_QUESTION_ATTRIBUTES:
                    attributeKeysToQuestionKey = FormsSqlHelper.mapPrimaryKeysToForeignKey(
                            database, "QuestionAttribute", "Key",
                            "QuestionKey");
                    state = State.ENUMERATE_LIVE_QUESTIONS;
                    break;

                case ENUMERATE_LIVE_QUESTIONS:
                    // This list is shared by the item, attribute and initial-answer checks, so it
                    // is kept until REMOVE_ANSWERS clears it.
                    liveQuestionKeys = FormsSqlHelper.getAllKeys(database, "Question", "Key");
                    state = State.REMOVE_QUESTION_ITEMS;
                    break;

                case REMOVE_QUESTION_ITEMS:
                    int deletedItemsCount = FormsSqlHelper.garbageCollectRows(database, "QuestionItem",
                            itemKeysToQuestionKey, liveQuestionKeys);
                    if (deletedItemsCount != 0) {
                        FormsLog.logInfo("QuestionSql",
                                Integer.toString(deletedItemsCount) + " questions items garbage collected.");
                    }
                    itemKeysToQuestionKey = null;

                    state = State.REMOVE_QUESTION_ATTRIBUTES;
                    break;

                case REMOVE_QUESTION_ATTRIBUTES:
                    int deletedAttributesCount = FormsSqlHelper.garbageCollectRows(database, "QuestionAttribute",
                            attributeKeysToQuestionKey, liveQuestionKeys);
                    if (deletedAttributesCount != 0) {
                        FormsLog.logInfo("QuestionSql",
                                Integer.toString(deletedAttributesCount) + " questions attributes garbage collected.");
                    }
                    attributeKeysToQuestionKey = null;

                    state = State.ENUMERATE_ANSWERS;
                    break;

                case ENUMERATE_ANSWERS:
                    // This map also contains initial answers, whose SubmissionKey is -1. They
                    // cannot be judged by submission, so REMOVE_ANSWERS handles them through the
                    // map built in the next step.
                    answerKeysToSubmissionKey = FormsSqlHelper.mapPrimaryKeysToForeignKey(
                            database, "Answer", "Key",
                            "SubmissionKey");

                    state = State.ENUMERATE_INITIAL_ANSWERS;
                    break;

                case ENUMERATE_INITIAL_ANSWERS:
                    // Initial answers have a submission key of -1.
                    Cursor query = database.query("Answer", new String[]{"Key",
                                    "QuestionKey"}, "SubmissionKey=-1",
                            null, null, null, null);
                    try {
                        final int keyKeyColumn = query.getColumnIndex("Key");
                        final int questionKeyColumn = query.getColumnIndex("QuestionKey");
                        // Maps each initial answer to its question, so it can be checked against
                        // liveQuestionKeys instead of against submissions.
                        initialAnswerKeysToQuestionKey = new HashMap<>(query.getCount());
                        while (query.moveToNext()) {
                            long answerKey = query.getLong(keyKeyColumn);
                            long questionKey = query.getLong(questionKeyColumn);
                            initialAnswerKeysToQuestionKey.put(answerKey, questionKey);
                        }
                    } finally {
                        query.close();
                    }
                    state = State.ENUMERATE_LIVE_SUBMISSIONS;
                    break;

                case ENUMERATE_LIVE_SUBMISSIONS:
                    liveSubmissionKeys = QuestionSql.getSubmissionKeys(database);
                    state = State.REMOVE_ANSWERS;
                    break;

                case REMOVE_ANSWERS:
                    // Example: answer 10 with submission 5 is kept when 5 is a live submission.
                    // Answer 11 with submission -1 and question 20 is marked dead when question 20
                    // no longer exists. An answer whose submission key is missing from the live
                    // set is marked dead too.
                    Set<Long> liveSubmissionKeySet = Utils.setFromArray(liveSubmissionKeys);
                    Set<Long> liveQuestionKeySet = Utils.setFromArray(liveQuestionKeys);
                    Set<Long> deadAnswerKeys = new HashSet<>();
                    for (Long answerKey : answerKeysToSubmissionKey.keySet()) {
                        Long submissionKey = answerKeysToSubmissionKey.get(answerKey);
                        if (submissionKey.longValue() == -1L) {
                            // An initial answer is dead when its question is gone.
                            if (!liveQuestionKeySet.contains(initialAnswerKeysToQuestionKey.get(answerKey))) {
                                deadAnswerKeys.add(answerKey);
                            }
                            continue;
                        }
                        if (!liveSubmissionKeySet.contains(submissionKey)) {
                            deadAnswerKeys.add(answerKey);
                        }
                    }
                    // The delete is skipped when nothing is dead, so no empty IN list is sent to
                    // SQLite.
                    if (!deadAnswerKeys.isEmpty()) {
                        int deletedAnswersCount = database.delete("Answer",
                                "Key IN " + FormsSqlHelper.whereClauseList(deadAnswerKeys, false), null);
                        if (deletedAnswersCount != 0) {
                            FormsLog.logInfo("SubmissionSql",
                                    Integer.toString(deletedAnswersCount) + " answers garbage collected.");
                        }
                    }

                    // All remaining snapshots are released. state stays at REMOVE_ANSWERS after
                    // the run completes.
                    answerKeysToSubmissionKey = null;
                    initialAnswerKeysToQuestionKey = null;
                    liveSubmissionKeys = null;
                    liveQuestionKeys = null;

                    return true;

                // Reached only by a State constant with no case above. It logs the state and
                // returns true so the caller stops advancing.
                default:
                    FormsLog.logErrorLocally("FormsSqlGarbageCollector", "advance",
                            "Unrecognized state: " + state);
                    return true;
            }
        }

        // The time budget ran out. state and the fields keep the progress for the next call.
        return false;
    }
}
