/*
 * Reads and writes submissions as SQLite rows: one Submission row, Answer rows keyed to it, and
 * AnswerAttribute rows keyed to each answer. Writes give submissions and answers their row keys
 * through setSqlKey, and deletes remove attributes, then answers, then the submission. None of
 * these methods opens a transaction, so a FormException thrown partway leaves the rows already
 * written unless the caller rolls back. Reading is done in two steps: readSubmission builds a
 * submission from its row, then readAnswer is called for each of its Answer rows.
 */
package com.britetix.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.RepeatAnswer;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The SQL behind FormsSqlHelper: the question indices and the Submission, Answer and
 * AnswerAttribute rows of submissions. Callers supply the transactions.
 */
public final class FormsSqlStatements {

    /**
     * Plain CREATE INDEX fails when the index already exists, so each of these must run only once
     * per database.
     */
    public static void createQuestionFormIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX QuestionFormKeyIndex ON Question(FormKey)");
    }

    public static void createQuestionItemIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX QuestionItemQuestionKeyIndex ON QuestionItem(QuestionKey)");
    }

    /**
     * Writes the submission and all its answers, and sets the submission's sqlKey.
     */
    public static long addSubmission(SQLiteDatabase db, Submission submission) throws FormException {
        long submissionKey = db.insert("Submission", null, submissionValues(submission));
        // SQLiteDatabase.insert reports a failure by returning -1 rather than throwing.
        if (submissionKey == -1) {
            throw new FormException("Failed to write submission to SQL Submission table");
        }
        // The key is set before the answers are written, and every answer row is written with that
        // same key.
        submission.setSqlKey(submissionKey);
        for (Answer answer : submission) {
            writeAnswer(db, submissionKey, answer);
        }
        return submissionKey;
    }

    /**
     * Rewrites the old submission's row and replaces its answers with those of the new one, which
     * takes over the key.
     */
    public static void updateSubmission(SQLiteDatabase db, Submission oldSubmission, Submission newSubmission) throws FormException {
        long submissionKey = oldSubmission.getSqlKey();
        String[] keyArgs = new String[]{Long.toString(submissionKey)};
        // update returns the number of rows changed, and only exactly one means the old key still
        // had a row.
        if (db.update("Submission", submissionValues(newSubmission), "Key=?", keyArgs) != 1) {
            throw new FormException("Failed to update submission - no submission for key " + submissionKey);
        }
        // The answers are deleted and written again in full rather than compared, so every answer
        // row gets a new key and a new sqlKey.
        deleteAnswers(db, keyArgs);
        // The new submission takes over the old one's row key; the old submission object still
        // holds it too.
        newSubmission.setSqlKey(submissionKey);
        for (Answer answer : newSubmission) {
            writeAnswer(db, submissionKey, answer);
        }
    }

    public static void updateSubmissionUploadStatus(SQLiteDatabase db, Submission submission, Context context) throws FormException {
        ContentValues values = new ContentValues();
        // Only the IsUploaded column changes; the answers and the other columns stay as they are.
        values.put("IsUploaded", submission.isUploaded() ? 1 : 0);
        if (db.update("Submission", values, "Key=?", new String[]{Long.toString(submission.getSqlKey())}) != 1) {
            throw new FormException("Failed to update upload status - no submission for key " + submission.getSqlKey());
        }
    }

    /**
     * Deletes the submission row with its answers and answer attributes, and clears its sqlKey.
     */
    public static void deleteSubmission(SQLiteDatabase db, Submission submission) throws FormException {
        String[] keyArgs = new String[]{Long.toString(submission.getSqlKey())};
        // The answers go first; if the row delete then finds nothing, they have already been
        // deleted within the caller's transaction.
        deleteAnswers(db, keyArgs);
        if (db.delete("Submission", "Key=?", keyArgs) == 0) {
            throw new FormException("Failed to delete submission - no submission for key " + keyArgs[0]);
        }
        submission.clearSqlKey();
    }

    /**
     * Builds the submission at the cursor's row, without answers or sqlKey. Its form must be in
     * the FormStore.
     */
    public static Submission readSubmission(Cursor cursor, Context context) throws FormException {
        Form form = FormStore.getInstance().getForm(cursor.getLong(cursor.getColumnIndex("FormKey")));
        Submission submission;
        try {
            // A ParseException from the constructor is wrapped in a FormException that keeps it as
            // the cause.
            submission = new Submission(form, context, false, cursor.getString(cursor.getColumnIndex("IdToServer")));
        } catch (ParseException e) {
            throw new FormException("Failed to create submission from SQL", e);
        }
        // State holds the enum name written by submissionValues; valueOf throws
        // IllegalArgumentException for a name that matches no state.
        submission.updateState(Submission.State.valueOf(cursor.getString(cursor.getColumnIndex("State"))),
                readDate(cursor, "LastUpdate"), cursor.getString(cursor.getColumnIndex("LastError")));
        submission.setDescription(cursor.getString(cursor.getColumnIndex("Description")));
        submission.setUploaded(cursor.getInt(cursor.getColumnIndex("IsUploaded")) != 0);
        submission.setSubmittedAt(readDate(cursor, "SubmittedAt"));
        return submission;
    }

    /**
     * Sets the answer at the cursor's Answer row, with its attributes, into the submission. An
     * answer that does not parse is logged and skipped.
     */
    public static void readAnswer(SQLiteDatabase db, Cursor cursor, Submission submission, Context context) {
        long answerKey = cursor.getLong(cursor.getColumnIndex("Key"));
        HashMap<String, String> attributes = new HashMap<>();
        // The attributes are read before the answer is set, because setAnswer takes them together
        // with the value.
        Cursor attributeCursor = db.query("AnswerAttribute", new String[]{"AttributeKey", "AttributeValue"},
                "AnswerKey=?", new String[]{Long.toString(answerKey)}, null, null, null);
        try {
            while (attributeCursor.moveToNext()) {
                // If one answer has the same AttributeKey twice, the later row overwrites the
                // earlier one in the map.
                attributes.put(attributeCursor.getString(0), attributeCursor.getString(1));
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            attributeCursor.close();
        }
        try {
            // answerKey is passed in so the rebuilt answer can keep the key of the row it came
            // from.
            submission.setAnswer(cursor.getString(cursor.getColumnIndex("Path")),
                    cursor.getString(cursor.getColumnIndex("Answer")), answerKey, attributes);
        } catch (ParseException e) {
            // An answer that fails to parse is logged and written as an event file, and the caller
            // can go on to the submission's other answers.
            FormsLog.logError(context, "SubmissionSql", "readAnswer", e);
        }
    }

    public static ContentValues submissionValues(Submission submission) {
        ContentValues values = new ContentValues();
        values.put("FormKey", submission.getForm().getSqlKey());
        values.put("State", submission.getState().name());
        values.put("Description", submission.getDescription());
        Date lastUpdate = submission.getLastUpdate();
        // A null date is stored as SQL NULL and any other date as epoch milliseconds, which
        // readDate turns back into a null or a Date.
        values.put("LastUpdate", lastUpdate != null ? lastUpdate.getTime() : null);
        values.put("LastError", submission.getLastError());
        values.put("IdToServer", submission.getIdToServer());
        // Booleans are stored as 1 or 0; readSubmission takes any non-zero value as true.
        values.put("IsUploaded", submission.isUploaded() ? 1 : 0);
        Date submittedAt = submission.getSubmittedAt();
        values.put("SubmittedAt", submittedAt != null ? submittedAt.getTime() : null);
        return values;
    }

    public static Date readDate(Cursor cursor, String columnName) {
        int column = cursor.getColumnIndex(columnName);
        // SQL NULL reads back as null; 1700000000000 reads back as the Date of that millisecond.
        return cursor.isNull(column) ? null : new Date(cursor.getLong(column));
    }

    /**
     * A repeat writes an empty value at each row's path (e.g. /m/items[1]), which recreates the
     * row on reading even if none of its answers is set, followed by the row's answers.
     * Unanswered answers are not written.
     */
    public static void writeAnswer(SQLiteDatabase db, long submissionKey, Answer answer) throws FormException {
        if (answer instanceof RepeatAnswer) {
            RepeatAnswer repeat = (RepeatAnswer) answer;
            // A repeat with two rows writes the marker for row 0, then row 0's answers, then the
            // marker for row 1 and its answers; a repeat with no rows writes nothing and gets no
            // sqlKey.
            for (int row = 0; row < repeat.answers.size(); ++row) {
                insertAnswer(db, submissionKey, answer, repeat.getPath(row), "", null);
                for (Answer child : repeat.answers.get(row).answers) {
                    // Recursion lets a repeat nested in a row write its own markers and answers
                    // too.
                    writeAnswer(db, submissionKey, child);
                }
            }
        } else if (answer.hasAnswer()) {
            // Only answered, non-repeat answers get an Answer row and a sqlKey here.
            answer.setSqlKey(insertAnswer(db, submissionKey, answer, answer.getPath(),
                    answer.getSavableAnswer(), answer.getAttributes()));
        }
    }

    public static long insertAnswer(SQLiteDatabase db, long submissionKey, Answer answer, String path, String value,
            Map<String, String> attributes) throws FormException {
        ContentValues values = new ContentValues();
        values.put("SubmissionKey", submissionKey);
        // The question's row key is stored with the answer, so the question must have been written
        // to SQL first.
        values.put("QuestionKey", answer.getQuestion().getSqlKey());
        values.put("Answer", value);
        values.put("Path", path);
        long answerKey = db.insert("Answer", null, values);
        if (answerKey == -1) {
            throw new FormException("Failed to write answer to SQL Answer table");
        }
        // A row marker passes null attributes, so it has an Answer row but no AnswerAttribute
        // rows.
        if (attributes != null) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                ContentValues attributeValues = new ContentValues();
                attributeValues.put("AnswerKey", answerKey);
                attributeValues.put("AttributeKey", attribute.getKey());
                attributeValues.put("AttributeValue", attribute.getValue());
                if (db.insert("AnswerAttribute", null, attributeValues) == -1) {
                    // When this throws, the answer row and any attributes written before it remain
                    // unless the caller rolls back.
                    throw new FormException("Failed to write answer attribute to SQL AnswerAttribute table");
                }
            }
        }
        return answerKey;
    }

    /**
     * Deletes the answers of the submission keyed by keyArgs and their attributes, which the
     * garbage collector never removes.
     */
    public static void deleteAnswers(SQLiteDatabase db, String[] keyArgs) {
        // The attributes go first, because the subquery finds them through Answer rows that the
        // next line deletes.
        db.delete("AnswerAttribute", "AnswerKey IN (SELECT Key FROM Answer WHERE SubmissionKey=?)", keyArgs);
        db.delete("Answer", "SubmissionKey=?", keyArgs);
    }
}
