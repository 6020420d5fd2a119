/*
 * Creates, migrates and serves the SQLite database that holds forms, their questions, items and
 * attributes, and submissions with their answers and answer attributes. SQLiteOpenHelper calls
 * onCreate or onUpgrade when the database is first opened, and the public methods then get a
 * readable or writable database for each call. Row-level reads and writes are handed to FormSql
 * and FormsSqlStatements, while this class supplies the lookup by Key, the transaction boundaries
 * and the closing of cursors. Static helpers list keys, map primary keys to foreign keys, delete
 * rows whose foreign key is not in use, and build parenthesized lists for SQL IN clauses.
 */
package com.britetix.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.util.Utils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class FormsSqlHelper extends SQLiteOpenHelper {
    /**
     * File name passed to SQLiteOpenHelper; reset deletes the file at the path the open database
     * reports.
     */
    private static final String DATABASE_NAME = "DeviceMagicForms";
    /**
     * Must equal the highest guard in onUpgrade: raising it to 14 needs a matching oldVersion < 14
     * block and the same change in onCreate, so fresh and upgraded databases end with identical
     * schemas.
     */
    private static final int DATABASE_VERSION = 13;

    
    /**
     * SQLiteOpenHelper opens the database lazily, so nothing touches the file until the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public FormsSqlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the version 13 schema directly rather than replaying the upgrade steps. The
        // transaction means a failing statement leaves no partial set of tables behind.
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE Form (Key                 INTEGER PRIMARY KEY, Identifier          INTEGER, Title               TEXT, Version             TEXT, Description         TEXT, ModelName           TEXT, ModelNamespace      TEXT, IsDeleted           BOOLEAN, IsOneshot           BOOLEAN, State               TEXT, LastUpdate          TIMESTAMP, LastError           TEXT, CustomSubmissionURL TEXT, ResourceIdentifiers TEXT)");
            
            db.execSQL("CREATE TABLE Question(Key                     INTEGER PRIMARY KEY, FormKey                 INTEGER REFERENCES Form(Key), ParentQuestionKey       INTEGER REFERENCES Question(Key), Identifier              TEXT, FormIndex               INTEGER, Path                    TEXT, Type                    TEXT, StaticTitle             TEXT, DynamicTitle            TEXT, StaticDescription       TEXT, DynamicDescription      TEXT, RequiredExpression      TEXT, RelevantExpression      TEXT, ReadonlyExpression      TEXT, CalculateExpression     TEXT, ConstraintExpression    TEXT, ConstraintError         TEXT, AnswerSummary           TEXT, CalculatedInitialAnswer TEXT, OptionsFilter           TEXT, IsHidden                BOOLEAN)");
            // The same index helpers are called by the version 13 upgrade, so new and upgraded
            // databases get the same index definitions.
            FormsSqlStatements.createQuestionFormIndex(db);
            
            db.execSQL("CREATE TABLE QuestionItem(Key         INTEGER PRIMARY KEY, QuestionKey INTEGER REFERENCES Question(Key), ItemIndex   INTEGER, Label       TEXT, Value       TEXT)");
            FormsSqlStatements.createQuestionItemIndex(db);
            
            db.execSQL("CREATE TABLE QuestionAttribute(Key            INTEGER PRIMARY KEY, QuestionKey    INTEGER REFERENCES Question(Key), AttributeKey   TEXT, AttributeValue TEXT)");
            
            db.execSQL("CREATE TABLE Submission(Key         INTEGER PRIMARY KEY, FormKey     INTEGER REFERENCES Form(Key), State       TEXT, Description TEXT, LastUpdate  TIMESTAMP, LastError   TEXT, IdToServer  TEXT, IsUploaded  BOOLEAN, SubmittedAt TIMESTAMP)");
            
            db.execSQL("CREATE TABLE Answer(Key           INTEGER PRIMARY KEY, SubmissionKey INTEGER REFERENCES Submission(Key), QuestionKey   INTEGER REFERENCES Question(Key), Answer        TEXT, Path          TEXT)");
            
            db.execSQL("CREATE TABLE AnswerAttribute(Key            INTEGER PRIMARY KEY, AnswerKey      INTEGER REFERENCES Answer(Key), AttributeKey   TEXT, AttributeValue TEXT)");
            
            // Without this call, endTransaction in the finally block rolls back every table
            // created above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block is guarded by oldVersion only and the blocks run in ascending order, so a
        // version 5 database runs blocks 6 through 13 in turn. A single transaction covers them
        // all, and any failure rolls every step back.
        db.beginTransaction();
        try {
            // Rebuilds Answer with a Path column by rename, create, copy and drop. The copy uses
            // an inner JOIN, so old answers whose QuestionKey has no Question row are not copied
            // and are lost when OldAnswer is dropped.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE Answer RENAME TO OldAnswer");
                
                db.execSQL("CREATE TABLE Answer(Key           INTEGER PRIMARY KEY, SubmissionKey INTEGER REFERENCES Submission(Key), QuestionKey   INTEGER REFERENCES Question(Key), Answer        TEXT, Path          TEXT)");
    
                // fill in paths from question table
                db.execSQL("INSERT INTO Answer (Key, SubmissionKey, QuestionKey, Answer, Path) SELECT OldAnswer.Key, SubmissionKey, QuestionKey, Answer, Question.Path FROM OldAnswer JOIN Question ON OldAnswer.QuestionKey = Question.Key");
                db.execSQL("DROP TABLE OldAnswer");
            }
            
            // Must run before the Question rebuild below, because the new Question table has no
            // InitialAnswer column. These rows use SubmissionKey -1, which no auto-assigned
            // submission key takes, and they get newly assigned Keys because Key is omitted.
            if (oldVersion < 3) {
                // create fake answers for any question that had an initial answer
                db.execSQL("INSERT INTO Answer (SubmissionKey, QuestionKey, Answer, Path) SELECT -1, Key, InitialAnswer, Path FROM Question WHERE InitialAnswer NOTNULL");

                // The upgrade steps use ALTER TABLE only to rename tables and add columns, so
                // InitialAnswer is removed by renaming, creating a new table, copying and
                // dropping.
                db.execSQL("ALTER TABLE Question RENAME TO OldQuestion");
                
                db.execSQL("CREATE TABLE Question(Key                  INTEGER PRIMARY KEY, FormKey              INTEGER REFERENCES Form(Key), ParentQuestionKey    INTEGER REFERENCES Question(Key), Identifier           TEXT, FormIndex            INTEGER, Path                 TEXT, Type                 TEXT, StaticTitle          TEXT, DynamicTitle         TEXT, StaticDescription    TEXT, DynamicDescription   TEXT, RequiredExpression   TEXT, RelevantExpression   TEXT, ReadonlyExpression   TEXT, CalculateExpression  TEXT, ConstraintExpression TEXT, ConstraintError      TEXT, AnswerSummary        TEXT)");
    
                // The copy keeps each Key, so Answer, QuestionItem and QuestionAttribute rows that
                // point at questions still match.
                db.execSQL("INSERT INTO Question (Key, FormKey, ParentQuestionKey, Identifier, FormIndex, Path, Type, StaticTitle, DynamicTitle, StaticDescription, DynamicDescription, RequiredExpression, RelevantExpression, ReadonlyExpression, CalculateExpression, ConstraintExpression, ConstraintError, AnswerSummary) SELECT Key, FormKey, ParentQuestionKey, Identifier, FormIndex, Path, Type, StaticTitle, DynamicTitle, StaticDescription, DynamicDescription, RequiredExpression, RelevantExpression, ReadonlyExpression, CalculateExpression, ConstraintExpression, ConstraintError, AnswerSummary FROM OldQuestion");
                db.execSQL("DROP TABLE OldQuestion");
            }
    
            // ADD COLUMN leaves IsHidden NULL for every existing question row.
            if (oldVersion < 4) {
                // add hidden field to question
                db.execSQL("ALTER TABLE Question ADD COLUMN IsHidden BOOLEAN");
            }
    
            if (oldVersion < 5) {
                // add per-form custom submission URL
                db.execSQL("ALTER TABLE Form ADD COLUMN CustomSubmissionURL TEXT");
            }
    
            // Only five columns are copied, so IdToServer and IsUploaded start NULL for existing
            // submissions.
            if (oldVersion < 6) {
                // rebuild submission table with server id and upload flag
                db.execSQL("ALTER TABLE Submission RENAME TO OldSubmission");
                
                db.execSQL("CREATE TABLE Submission(Key        INTEGER PRIMARY KEY, FormKey    INTEGER REFERENCES Form(Key), State      TEXT, LastUpdate TIMESTAMP, LastError  TEXT, IdToServer TEXT, IsUploaded BOOLEAN)");
    
                db.execSQL("INSERT INTO Submission (Key, FormKey, State, LastUpdate, LastError) SELECT Key, FormKey, State, LastUpdate, LastError FROM OldSubmission");
    
                db.execSQL("DROP TABLE OldSubmission");
            }
    
            if (oldVersion < 7) {
                // add answer attributes
                db.execSQL("CREATE TABLE AnswerAttribute(Key            INTEGER PRIMARY KEY, AnswerKey      INTEGER REFERENCES Answer(Key), AttributeKey   TEXT, AttributeValue TEXT)");
            }
    
            // This rebuild places Description between State and LastUpdate, and copied rows get a
            // NULL Description. A version 7 database runs this block and then block 12, ending
            // with the columns onCreate creates.
            if (oldVersion < 8) {
                // add submission descriptions
                db.execSQL("ALTER TABLE Submission RENAME TO OldSubmission");
                
                db.execSQL("CREATE TABLE Submission(Key         INTEGER PRIMARY KEY, FormKey     INTEGER REFERENCES Form(Key), State       TEXT, Description TEXT, LastUpdate  TIMESTAMP, LastError   TEXT, IdToServer  TEXT, IsUploaded  BOOLEAN)");
    
                db.execSQL("INSERT INTO Submission (Key, FormKey, State, LastUpdate, LastError, IdToServer, IsUploaded) SELECT Key, FormKey, State, LastUpdate, LastError, IdToServer, IsUploaded FROM OldSubmission");
    
                db.execSQL("DROP TABLE OldSubmission");
            }
    
            if (oldVersion < 9) {
                // add calculated initial answer field to question table
                db.execSQL("ALTER TABLE Question ADD COLUMN CalculatedInitialAnswer TEXT");
            }
    
            if (oldVersion < 10) {
                // add resource identifiers list to form
                db.execSQL("ALTER TABLE Form ADD COLUMN ResourceIdentifiers TEXT");
            }
    
            if (oldVersion < 11) {
                // add optionsFilter expression to question table
                db.execSQL("ALTER TABLE Question ADD COLUMN OptionsFilter TEXT");
            }
            
            if (oldVersion < 12) {
                // add submittedAt to submission table
                db.execSQL("ALTER TABLE Submission ADD COLUMN SubmittedAt TIMESTAMP");
            }
            
            // A database created at version 13 already has these indexes from onCreate and never
            // reaches this block.
            if (oldVersion < 13) {
                // add question indices
                FormsSqlStatements.createQuestionFormIndex(db);
                FormsSqlStatements.createQuestionItemIndex(db);
            }
            
            // Marks the whole chain of upgrade steps for commit. The endTransaction call in the
            // finally block then commits all of them together.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    
    /**
     * Returns null when no row has this Key. Otherwise FormSql.readForm fills the common fields,
     * and the State column picks what else to load: READY adds the model and optionally the
     * definition, HAS_ERROR adds the error text, and any other state returns the form as read.
     */
    public Form getForm(long sqlKey, boolean loadDefinition) throws FormException {
        SQLiteDatabase db = getReadableDatabase();
        
        Cursor cursor = db.query("Form", null, "Key=?", new String[] { Long.toString(sqlKey) }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            
            Form form = FormSql.readForm(cursor);
            form.setSqlKey(sqlKey);
            
            // A NULL or unknown State string makes valueOf throw.
            Form.State state = Form.State.valueOf(cursor.getString(cursor.getColumnIndex("State")));
            switch (state) {
                case READY: {
                    String modelName = cursor.getString(cursor.getColumnIndex("ModelName"));
                    String modelNamespace = cursor.getString(cursor.getColumnIndex("ModelNamespace"));
                    String resourceIdentifiers = cursor.getString(cursor.getColumnIndex("ResourceIdentifiers"));
                    // ResourceIdentifiers is stored comma-joined: "a,b" becomes ["a","b"], while
                    // NULL or "" becomes null rather than an empty array.
                    form.setModel(modelName, modelNamespace, TextUtils.isEmpty(resourceIdentifiers) ? null : resourceIdentifiers.split(","));
                    // With loadDefinition false, a caller can load the definition later through
                    // loadFormDefinition(Form).
                    if (loadDefinition) {
                        FormSql.loadFormDefinition(db, form);
                    }
                    break;
                }
                case HAS_ERROR: {
                    String lastErrorString = cursor.getString(cursor.getColumnIndex("LastError"));
                    form.setError(lastErrorString);
                    break;
                }
            }
            
            return form;
        } finally {
            cursor.close();
        }
    }
    
    
    /**
     * Returns null, not an empty array, when the Form table is empty. The list has no IsDeleted
     * filter, so forms marked for deletion are included.
     */
    public long[] getFormKeys() {
        SQLiteDatabase db = getReadableDatabase();
        long[] formKeys = getAllKeys(db, "Form", "Key");
        return formKeys;
    }


    public long addForm(Form form) throws FormException {
        SQLiteDatabase db = getWritableDatabase();
        // The transaction makes everything FormSql.addForm writes commit together, or roll back if
        // it throws.
        db.beginTransaction();
        try {
            long sqlKey = FormSql.addForm(db, form);
            db.setTransactionSuccessful();
            return sqlKey;
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Reads only, so it runs outside a transaction on the readable database.
     */
    public void loadFormDefinition(Form form) throws FormException {
        SQLiteDatabase db = getReadableDatabase();

        FormSql.loadFormDefinition(db, form);
    }

    
    /**
     * Soft delete: sets IsDeleted to 1 and leaves the rows in place. The form must already have a
     * sql key.
     */
    public void markFormForDeletion(Form form) throws FormException {
        SQLiteDatabase db = getWritableDatabase();
        
        Utils.assertTrue(form.hasSqlKey());
        
        ContentValues values = new ContentValues();
        values.put("IsDeleted", 1);
        
        String whereClause = "Key=?";
        String keyString = Long.toString(form.getSqlKey().longValue());
        int rowsUpdated = db.update("Form", values, whereClause, new String[] { keyString });
        // setDeleted runs only after this check, so a missing row leaves the in-memory form
        // unmarked.
        if (rowsUpdated == 0) {
            throw new FormException("Failed to mark form as deleted - no form for key " + keyString);
        }
        
        // Key is the primary key, so the update can match at most one row.
        Utils.assertTrue(rowsUpdated == 1);
        
        form.setDeleted();
        
        FormsLog.logInfo("FormSql", "Form with title '" + form.getTitle() + "' and key " + keyString + " marked for deletion.");
    }
    
    
    /**
     * Each call builds a new collector over the writable database.
     */
    public FormsSqlGarbageCollector createGarbageCollector() {
        return new FormsSqlGarbageCollector(getWritableDatabase());
    }


    public long addSubmission(Submission submission) throws FormException {
        SQLiteDatabase db = getWritableDatabase();
        // Every submission write below uses this pattern: if FormsSqlStatements throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back any partial write.
        db.beginTransaction();
        try {
            long sqlKey = FormsSqlStatements.addSubmission(db, submission);
            db.setTransactionSuccessful();
            return sqlKey;
        } finally {
            db.endTransaction();
        }
    }
    
    
    public void updateSubmission(Submission oldSubmission, Submission newSubmission) throws FormException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            FormsSqlStatements.updateSubmission(db, oldSubmission, newSubmission);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    public void updateSubmissionUploadStatus(Submission submission, Context context) throws FormException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            FormsSqlStatements.updateSubmissionUploadStatus(db, submission, context);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    public void deleteSubmission(Submission submission) throws FormException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            FormsSqlStatements.deleteSubmission(db, submission);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    
    /**
     * Closes the open database, then deletes the file at its path. Returns the result of
     * File.delete, so false means the file was not removed.
     */
    public boolean reset() {
        SQLiteDatabase db = getWritableDatabase();
        String databasePath = db.getPath();
        db.close();
        return new File(databasePath).delete();
    }
    
    
    /**
     * Runs two queries: the Submission row, then its Answer rows. Returns null when no submission
     * has this Key. The first cursor is closed before the second query opens.
     */
    public Submission getSubmission(long sqlKey, Context context) throws FormException {
        SQLiteDatabase db = getReadableDatabase();
        
        Submission submission;
        Cursor cursor = db.query("Submission", null, "Key=?", new String[] { Long.toString(sqlKey) }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            
            submission = FormsSqlStatements.readSubmission(cursor, context);
        } finally {
            cursor.close();
        }
        
        // The key is set on the object after the row cursor is closed. The assertion checks that
        // setSqlKey took effect before the key is used to query answers.
        submission.setSqlKey(sqlKey);
        Utils.assertTrue(submission.hasSqlKey());
        
        // Answers are matched on SubmissionKey only, so the -1 rows created by the version 3
        // upgrade are never loaded into a real submission.
        cursor = db.query("Answer", null, "SubmissionKey=?", new String[] { Long.toString(submission.getSqlKey().longValue()) }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                FormsSqlStatements.readAnswer(db, cursor, submission, context);
            }
        } finally {
            cursor.close();
        }
        
        // Called last, once every answer row has been handed to readAnswer.
        submission.enableAnswerRecalculation();

        return submission;
    }
    
    
    public long[] getSubmissionKeys() {
        SQLiteDatabase db = getReadableDatabase();
        long[] submissionKeys = getAllKeys(db, "Submission", "Key");
        return submissionKeys;
    }
    
    
    /**
     * Reads column 0 because the projection has exactly one column. Rows with keys 3 and 7 give
     * [3, 7] in cursor order, which is unspecified because there is no ORDER BY. An empty table
     * gives null.
     */
    public static long[] getAllKeys(SQLiteDatabase db, String tableName, String keyColumn) {
        Cursor cursor = db.query(tableName, new String[] { keyColumn }, null, null, null, null, null);
        try {
            long[] keys;
            
            if (cursor.moveToFirst()) {
                keys = new long[cursor.getCount()];
                
                for (int k = 0; k < keys.length; ++k) {
                    keys[k] = cursor.getLong(0);
                    cursor.moveToNext();
                }
            } else {
                keys = null;
            }
            
            return keys;
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Builds a map from each row's primary key to its foreign key, sized to the cursor's row
     * count. Column indexes are looked up by name because both columns are in the projection.
     */
    public static Map<Long, Long> mapPrimaryKeysToForeignKey(SQLiteDatabase db, String tableName, String primaryKeyName, String foreignKeyName) {
        Cursor cursor = db.query(tableName, new String[] { primaryKeyName, foreignKeyName }, null, null, null, null, null);
        try {
            int primaryKeyColumn = cursor.getColumnIndex(primaryKeyName);
            int foreignKeyColumn = cursor.getColumnIndex(foreignKeyName);
            
            Map<Long,Long> map = new HashMap<Long,Long>(cursor.getCount());
            
            while (cursor.moveToNext()) {
                map.put(Long.valueOf(cursor.getLong(primaryKeyColumn)),
                        Long.valueOf(cursor.getLong(foreignKeyColumn)));
            }
            
            return map;
        } finally {
            cursor.close();
        }
    }
    
    
    /**
     * Deletes rows whose foreign key is missing from foreignKeysInUse. Example: map {1→10, 2→11,
     * 3→10} with in-use [10] deletes Key IN (2) and returns 1. The delete clause always names the
     * column Key, whatever primary key name was used to build the map.
     */
    public static int garbageCollectRows(SQLiteDatabase db, String tableName, Map<Long,Long> primaryKeyToForeignKeyMap, long[] foreignKeysInUse) {
        // A null or empty map returns 0 without querying or touching the table.
        if (primaryKeyToForeignKeyMap == null || primaryKeyToForeignKeyMap.isEmpty()) {
            return 0;
        }
        
        Set<Long> inUse = Utils.setFromArray(foreignKeysInUse);
        Set<Long> notInUse = new HashSet<Long>();

        for (Long primaryKey : primaryKeyToForeignKeyMap.keySet()) {
            Long foreignKey = primaryKeyToForeignKeyMap.get(primaryKey);

            if (!inUse.contains(foreignKey)) {
                notInUse.add(primaryKey);
            }
        }

        // Guards the delete, because whereClauseList returns null for an empty set and the clause
        // would become "Key IN null".
        if (notInUse.isEmpty()) {
            return 0;
        }

        // The keys are Longs, so the list is left unquoted.
        int rowsDeleted = db.delete(tableName, "Key IN " + whereClauseList(notInUse, false), null);
        return rowsDeleted;
    }


    /**
     * Returns null for a null or empty array, so callers must check before concatenating.
     * Otherwise it boxes the keys and builds an unquoted list, for example [4, 8] becomes "(4,8)".
     */
    public static String whereClauseList(long[] keys) {
        if (keys == null || keys.length == 0) {
            return null;
        }

        Vector<Long> keysAsObjects = new Vector<Long>(keys.length);
        for (long key : keys) {
            keysAsObjects.add(Long.valueOf(key));
        }
        return whereClauseList(keysAsObjects, false);
    }


    /**
     * With escape true, each value is single-quoted and inner quotes are doubled, so ["a",
     * "O'Brien"] becomes "('a','O''Brien')". A null element is written as NULL, and with escape on
     * that becomes the quoted text 'NULL'.
     */
    public static String whereClauseList(Collection<?> keys, boolean escape) {
        if (keys == null || keys.size() == 0) {
            return null;
        }

        StringBuilder buffer = new StringBuilder();

        for (Object key : keys) {
            // The buffer is empty only before the first key, so the first key gets '(' and every
            // later key gets ','.
            buffer.append(buffer.length() == 0 ? '(' : ',');

            if (escape) {
                buffer.append('\'');
            }
            
            String value = key != null ? key.toString() : "NULL";
            // quotes inside a quoted literal are doubled
            buffer.append(escape ? value.replace("'", "''") : value);
            
            if (escape) {
                buffer.append('\'');
            }
        }
        
        buffer.append(')');

        return buffer.toString();
    }


    /**
     * Reads from the cursor's current position using moveToNext, so a fresh cursor yields every
     * row. Rows 5 and 9 give "(5,9)", and no rows gives null. The caller still owns the cursor and
     * must close it.
     */
    public static String whereClauseKeyListFromFirstColumn(Cursor cursor) {
        StringBuilder buffer = new StringBuilder();

        while (cursor.moveToNext()) {
            buffer.append(buffer.length() == 0 ? '(' : ',');

            buffer.append(cursor.getLong(0));
        }

        if (buffer.length() == 0) {
            return null;
        }

        buffer.append(')');

        return buffer.toString();
    }
}
