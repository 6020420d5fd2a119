/*
 * Stores a tree of questions across the Question, QuestionItem and QuestionAttribute tables and
 * reads it back. writeQuestions inserts one question row, then its static items, its extra
 * attributes, and finally recurses into its children with the new row key as their
 * ParentQuestionKey. readQuestion works the other way: it fills a ProtoQuestion from the current
 * row, queries that row's items, attributes and child rows, recurses into each child, and then
 * builds the typed Question. The FormIndex and ItemIndex values written by one method are the sort
 * keys used by the other, and both methods set each question's sqlKey to its row key.
 */
package com.britetix.android.forms.data.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.questions.ProtoQuestion;
import com.britetix.android.forms.data.questions.Question;
import com.britetix.android.forms.data.questions.QuestionItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Persists questions to the Question, QuestionItem and QuestionAttribute tables. A question is
 * read back by rebuilding the ProtoQuestion it was made from.
 */
public final class QuestionSql {

    /**
     * Writes the questions in iteration order, numbering FormIndex from startIndex, then their
     * items, attributes and (with FormIndex from 0) children. Each question gets its sqlKey.
     */
    public static void writeQuestions(SQLiteDatabase database, long formKey, Long parentKey, int startIndex, Iterator<Question> questions) throws FormException {
        // Siblings are numbered upward from startIndex, so startIndex 3 with two questions gives
        // FormIndex 3 and 4. Each child list is numbered from 0, because the recursive call passes
        // 0.
        int formIndex = startIndex;
        while (questions.hasNext()) {
            Question question = questions.next();

            ContentValues values = new ContentValues();
            values.put("FormKey", formKey);
            // parentKey is null for top-level questions, so their rows hold NULL here. The
            // "ParentQuestionKey=?" query in readQuestion never matches NULL, so top-level rows
            // are never read back as anyone's children.
            values.put("ParentQuestionKey", parentKey);
            values.put("Identifier", question.getIdentifier());
            values.put("FormIndex", formIndex++);
            values.put("Path", question.getPath());
            // The enum constant's name is stored because readQuestion turns it back into a type
            // with Question.Type.valueOf. Renaming a constant would make rows written under the
            // old name unreadable.
            values.put("Type", question.getType().name());
            values.put("StaticTitle", question.getStaticTitle());
            values.put("DynamicTitle", question.getDynamicTitleExpression());
            values.put("StaticDescription", question.getStaticDescription());
            values.put("DynamicDescription", question.getDynamicDescriptionExpression());
            values.put("RequiredExpression", question.getRequiredExpression());
            values.put("RelevantExpression", question.getRelevantExpression());
            values.put("ReadonlyExpression", question.getReadonlyExpression());
            values.put("CalculateExpression", question.getCalculatedExpression());
            values.put("ConstraintExpression", question.getConstraintExpression());
            values.put("ConstraintError", question.getConstraintError());
            values.put("AnswerSummary", question.getAnswerSummaryExpression());
            values.put("CalculatedInitialAnswer", question.getCalculatedInitialAnswerExpression());
            values.put("OptionsFilter", question.getOptionsFilterExpression());
            // Stored as 1 or 0; readQuestion treats any nonzero value as hidden.
            values.put("IsHidden", question.isHidden() ? 1 : 0);

            // SQLiteDatabase.insert returns the new row id, or -1 on error. The row id is the key
            // that item, attribute and child rows point back to.
            long questionKey = database.insert("Question", null, values);
            if (questionKey == -1) {
                throw new FormException("Failed to write question to SQL Question table");
            }
            // The key is recorded before the items and children are written, so this question
            // stays linked to its row even if one of those later inserts throws.
            question.setSqlKey(questionKey);

            Iterator<QuestionItem> items = question.getStaticItems();
            // A null iterator means the question has no static items. itemIndex is 0 for the first
            // item and goes up by one per item; readQuestion sorts by it to restore this order.
            for (int itemIndex = 0; items != null && items.hasNext(); ++itemIndex) {
                QuestionItem item = items.next();
                ContentValues itemValues = new ContentValues();
                itemValues.put("QuestionKey", questionKey);
                itemValues.put("ItemIndex", itemIndex);
                itemValues.put("Label", item.getLabel());
                itemValues.put("Value", item.getValue());
                if (database.insert("QuestionItem", null, itemValues) == -1) {
                    throw new FormException("Failed to write question item to SQL QuestionItem table");
                }
            }

            // HashMap iteration order is unspecified, and readQuestion queries attributes without
            // an ORDER BY, so the order of attributes is not preserved.
            HashMap<String, String> attributes = question.getExtraAttributes();
            if (attributes != null) {
                for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                    ContentValues attributeValues = new ContentValues();
                    attributeValues.put("QuestionKey", questionKey);
                    attributeValues.put("AttributeKey", attribute.getKey());
                    attributeValues.put("AttributeValue", attribute.getValue());
                    if (database.insert("QuestionAttribute", null, attributeValues) == -1) {
                        throw new FormException("Failed to write question attribute to SQL QuestionAttribute table");
                    }
                }
            }

            // The recursion is depth-first, so a question's whole subtree is written before its
            // next sibling is written.
            Iterator<Question> children = question.getChildren();
            if (children != null) {
                writeQuestions(database, formKey, questionKey, 0, children);
            }
        }
    }

    /**
     * Builds the question at the cursor's current row, with its items, attributes and children.
     * The cursor is not advanced.
     */
    public static Question readQuestion(SQLiteDatabase database, Cursor cursor) throws FormException {
        // The cursor must be positioned on a Question row and include the Key column. keyArgs is
        // shared by the item, attribute and child queries below.
        long questionKey = cursor.getLong(cursor.getColumnIndex("Key"));
        String[] keyArgs = new String[]{Long.toString(questionKey)};

        ProtoQuestion proto = new ProtoQuestion(cursor.getString(cursor.getColumnIndex("Identifier")),
                cursor.getString(cursor.getColumnIndex("Path")));
        proto.setStaticTitle(cursor.getString(cursor.getColumnIndex("StaticTitle")));
        proto.setDynamicTitle(cursor.getString(cursor.getColumnIndex("DynamicTitle")));
        proto.setStaticDescription(cursor.getString(cursor.getColumnIndex("StaticDescription")));
        proto.setDynamicDescription(cursor.getString(cursor.getColumnIndex("DynamicDescription")));
        proto.setRequired(cursor.getString(cursor.getColumnIndex("RequiredExpression")));
        proto.setRelevant(cursor.getString(cursor.getColumnIndex("RelevantExpression")));
        proto.setReadonly(cursor.getString(cursor.getColumnIndex("ReadonlyExpression")));
        proto.setCalculated(cursor.getString(cursor.getColumnIndex("CalculateExpression")));
        proto.setConstraint(cursor.getString(cursor.getColumnIndex("ConstraintExpression")));
        proto.setConstraintError(cursor.getString(cursor.getColumnIndex("ConstraintError")));
        proto.setAnswerSummary(cursor.getString(cursor.getColumnIndex("AnswerSummary")));
        proto.setCalculatedInitialAnswer(cursor.getString(cursor.getColumnIndex("CalculatedInitialAnswer")));
        proto.setOptionsFilter(cursor.getString(cursor.getColumnIndex("OptionsFilter")));
        // Protos start hidden, so the stored flag is always applied.
        proto.setHidden(cursor.getInt(cursor.getColumnIndex("IsHidden")) != 0);

        // Sorting by ItemIndex gives back the order in which writeQuestions numbered the items.
        Cursor items = database.query("QuestionItem", new String[]{"Label", "Value"}, "QuestionKey=?",
                keyArgs, null, null, "ItemIndex ASC");
        // The finally block closes the cursor even if building an item throws.
        try {
            while (items.moveToNext()) {
                proto.addItem(new QuestionItem(items.getString(0), items.getString(1)));
            }
        } finally {
            items.close();
        }

        Cursor attributes = database.query("QuestionAttribute", new String[]{"AttributeKey", "AttributeValue"},
                "QuestionKey=?", keyArgs, null, null, null);
        try {
            while (attributes.moveToNext()) {
                proto.addExtraAttribute(attributes.getString(0), attributes.getString(1));
            }
        } finally {
            attributes.close();
        }

        // A null column list selects every column, because each child row is passed to a recursive
        // readQuestion that reads the same columns as this one. FormIndex order brings siblings
        // back in the order they were written. Each level of the recursion opens its own cursor
        // and closes it before returning.
        Cursor children = database.query("Question", null, "ParentQuestionKey=?", keyArgs, null, null,
                "FormIndex ASC");
        try {
            while (children.moveToNext()) {
                proto.addChild(readQuestion(database, children));
            }
        } finally {
            children.close();
        }

        // The type is read last, because the proto must be complete before questionFromType builds
        // the matching question from it. valueOf throws IllegalArgumentException for a stored name
        // that matches no constant.
        Question question = Question.questionFromType(
                Question.Type.valueOf(cursor.getString(cursor.getColumnIndex("Type"))), proto);
        question.setSqlKey(questionKey);
        return question;
    }

    /**
     * @return the keys of all stored submissions, or null when there are none. Answers whose
     *         submission key is not among them are garbage.
     */
    public static long[] getSubmissionKeys(SQLiteDatabase database) {
        return FormsSqlHelper.getAllKeys(database, "Submission", "Key");
    }
}
