package com.britetix.android.forms.data.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.answers.InitialAnswers;
import com.britetix.android.forms.data.questions.Question;
import com.britetix.android.forms.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Persists a {@link Form} to the SQLite database.
 */
public class FormSql {

    /**
     * Adds the form to the SQLite database. The form must not have an sqlKey yet.
     * <p/>
     * If the form has a definition, its questions and initial answers are written to SQLite too.
     *
     * @param database the SQLiteDatabase handle
     * @param form     the form object to add to SQLite
     * @return the sqlKey assigned to the form. If this method doesn't throw an exception, then the
     *         form object's getSqlKey() will return the same value as the one returned here
     * @throws FormException if writing the form or one of its initial answers fails
     */
    public static long addForm(SQLiteDatabase database, Form form) throws FormException {
        // The key is assigned by the insert below, so a form that already has a row must not come
        // through here.
        Utils.assertTrue(!form.hasSqlKey());

        ContentValues values = new ContentValues();
        values.put("Identifier", form.getIdentifier());
        values.put("Title", form.getTitle());
        values.put("Version", form.getVersion());
        values.put("Description", form.getDescription());
        values.put("ModelName", form.getModelName());
        values.put("ModelNamespace", form.getModelNamespace());
        values.put("IsDeleted", form.isDeleted() ? 1 : 0);
        values.put("IsOneshot", form.isOneshot() ? 1 : 0);
        values.put("State", form.getState().name());

        Date lastUpdate = form.getLastUpdate();
        // Stored as epoch milliseconds, or NULL when there is no date; readForm maps NULL back to
        // a null Date.
        values.put("LastUpdate", lastUpdate != null ? lastUpdate.getTime() : null);
        values.put("LastError", form.getLastError());
        values.put("CustomSubmissionURL", form.getCustomSubmissionURL());
        String[] resourceIds = form.getDependentResources();
        // For example, {"a", "b"} is stored as "a,b"; a null or empty array is stored as NULL, not
        // as an empty string.
        values.put("ResourceIdentifiers", ((resourceIds != null) && (resourceIds.length > 0)) ? TextUtils.join(",", resourceIds) : null);

        // SQLiteDatabase.insert returns -1 on failure rather than throwing.
        long formSqlKey = database.insert("Form", null, values);

        if (formSqlKey == -1) {
            throw new FormException("Failed to write form to SQL Form table");
        }

        // Set right after the insert. If a later write throws, the Form row and this key both
        // remain.
        form.setSqlKey(formSqlKey);

        if (form.hasDefinition()) {
            Iterator<Question> topQuestions = form.iterator();
            if (topQuestions != null) {
                // Questions must be written before initial answers: the loop below needs each
                // question's sqlKey, and the assert requires it to be set.
                QuestionSql.writeQuestions(database, formSqlKey, null, 0, topQuestions);
            }

            // Write initial answers to SQL.
            InitialAnswers initialAnswers = form.getInitialAnswers();
            if (initialAnswers != null) {
                HashMap<String, String> answers = initialAnswers.getAnswers();
                // Every path in the initial answers must name a question of this form that has
                // just been written.
                for (String modelPath : answers.keySet()) {
                    Question question = form.getQuestion(modelPath);
                    Long questionKey = question.getSqlKey();
                    Utils.assertTrue(questionKey != null);
                    String answerValue = answers.get(modelPath);

                    ContentValues answerValues = new ContentValues();
                    // A submission key of -1 marks an initial answer.
                    answerValues.put("SubmissionKey", -1L);
                    answerValues.put("QuestionKey", questionKey);
                    answerValues.put("Answer", answerValue);
                    answerValues.put("Path", modelPath);

                    if (database.insert("Answer", null, answerValues) == -1) {
                        throw new FormException("Failed to write initial answer to SQL Answer table");
                    }
                }
            }
        }

        FormsLog.logInfo("FormSql", "Form with title '" + form.getTitle() + "' added to SQLite. Key is " + Long.toString(formSqlKey));

        return formSqlKey;
    }

    /**
     * @param database the SQLiteDatabase handle
     * @return all the form keys in the database. Does not filter deleted forms.
     */
    public static long[] getFormKeys(SQLiteDatabase database) {
        // Deleted forms are included; the garbage collector relies on this list to decide which
        // questions are still live.
        return FormsSqlHelper.getAllKeys(database, "Form", "Key");
    }

    /**
     * Loads the form's definition, including questions and initial answers.
     *
     * @param database the SQLiteDatabase handle
     * @param form     the form object to populate
     * @throws FormException if the definition cannot be read
     */
    public static void loadFormDefinition(SQLiteDatabase database, Form form) throws FormException {
        // Create a vector of top level questions with no parent.
        Vector<Question> topLevelQuestions;
        // Only top-level questions are read here, ordered by FormIndex.
        final String topQuestionsSQL = "FormKey=? AND ParentQuestionKey IS NULL";
        Cursor cursor = database.query("Question", null, topQuestionsSQL,
                new String[]{Long.toString(form.getSqlKey())}, null, null,
                "FormIndex ASC");
        try {
            topLevelQuestions = new Vector<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Question topLevelQuestion = QuestionSql.readQuestion(database, cursor);
                topLevelQuestions.add(topLevelQuestion);
            }
        } finally {
            cursor.close();
        }

        // Add all the initial answers for all the questions of this form, if any are set.
        InitialAnswers initialAnswers = null;
        // All question keys of the form are collected, nested ones included, because an initial
        // answer may point at any of them.
        cursor = database.query("Question", new String[]{"Key"},
                "FormKey=?",
                new String[]{Long.toString(form.getSqlKey())}, null, null, null);
        String questionIdList;
        try {
            questionIdList = FormsSqlHelper.whereClauseKeyListFromFirstColumn(cursor);
        } finally {
            cursor.close();
        }

        // With no questions, initialAnswers stays null. With questions but no initial answer rows,
        // it is an empty object.
        if (!TextUtils.isEmpty(questionIdList)) {
            initialAnswers = new InitialAnswers(form.getModelName(), form.isOneshot());
            // SubmissionKey -1 restricts the rows to initial answers, so answers from real
            // submissions to the same questions are left out.
            String whereClause = "SubmissionKey = -1 AND QuestionKey IN " + questionIdList;
            cursor = database.query("Answer", new String[]{"Answer", "Path"},
                    whereClause, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    initialAnswers.add(cursor.getString(cursor.getColumnIndex("Path")),
                            cursor.getString(cursor.getColumnIndex("Answer")));
                }
            } finally {
                cursor.close();
            }
        }
        form.setQuestions(topLevelQuestions, initialAnswers);
    }

    /**
     * Translates a database cursor into a {@link Form} object.
     *
     * @param cursor the cursor identifying a row in the "Form" database table. It is not advanced
     *               by this method
     * @return the newly created form object, containing most of the attributes found in the
     *               database. Questions are not initialized; call
     *               {@link #loadFormDefinition(SQLiteDatabase, Form)} after this method to flesh out the
     *               form object.
     */
    public static Form readForm(Cursor cursor) throws FormException {
        long identifier = cursor.getLong(cursor.getColumnIndex("Identifier"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        String version = cursor.getString(cursor.getColumnIndex("Version"));
        String description = cursor.getString(cursor.getColumnIndex("Description"));
        boolean isDeleted = cursor.getInt(cursor.getColumnIndex("IsDeleted")) != 0;
        boolean isOneshot = cursor.getInt(cursor.getColumnIndex("IsOneshot")) != 0;

        int dateColumn = cursor.getColumnIndex("LastUpdate");
        // A NULL LastUpdate gives a null Date, which mirrors how addForm writes it.
        Date updateTime = cursor.isNull(dateColumn) ? null : new Date(cursor.getLong(dateColumn));

        String submissionUrl = cursor.getString(cursor.getColumnIndex("CustomSubmissionURL"));

        return new Form(identifier, title, version, description, isDeleted, isOneshot, false, updateTime, submissionUrl);
    }
}
