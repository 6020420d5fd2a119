/*
 * Stores the reference tables of one resource in a separate SQLite database per resource
 * identifier and version, and maps them to and from ReferenceTable, ReferenceColumn and row-value
 * maps. The static helpers work out, check for and delete those database files without opening
 * them. The instance methods open the database, run a full read or a full replace, and then close
 * it. A write first clears all three tables and then inserts tables, columns and rows
 * parent-first, so that each child row can store the key SQLite generated for its parent.
 */
package com.britetix.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.britetix.android.forms.data.ReferenceColumn;
import com.britetix.android.forms.data.ReferenceTable;
import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.ResourceException;
import com.britetix.android.forms.util.Utils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance is bound to the database file named for its resource's identifier and version, so
 * a new resource version gets a new, empty database.
 */
public class ReferenceDataSqlHelper extends SQLiteOpenHelper {
    public static final String REFERENCE_DATABASE_PREFIX = "ResourceReferenceData-";

    /**
     * Adds the file name only, not a path, which suits matching against the app's database list.
     */
    public static void addDatabaseNames(Resource resource, Collection<String> databaseNames) {
        databaseNames.add(databaseName(resource));
    }

    public static boolean databaseExists(Resource resource, Context context) {
        return context.getDatabasePath(databaseName(resource)).exists();
    }

    /**
     * For example, identifier "abc" with version 3 gives "ResourceReferenceData-abc-v3", so
     * different versions never share a file.
     */
    public static String databaseName(Resource resource) {
        return REFERENCE_DATABASE_PREFIX + resource.getIdentifier() + "-v" + Integer.toString(resource.getVersion());
    }

    public static void deleteAllReferenceDatabases(Context context) {
        Utils.deleteAllAppDatabasesWithPrefix(context, REFERENCE_DATABASE_PREFIX);
    }

    /**
     * Returns true when there is no file, so a caller gets false only when an existing file could
     * not be deleted.
     */
    public static boolean deleteDatabase(Resource resource, Context context) {
        File databasePath = context.getDatabasePath(databaseName(resource));

        return databasePath.exists() ? databasePath.delete() : true;
    }

    /**
     * Schema version 1 is fixed, so onUpgrade is never reached for these files.
     */
    public ReferenceDataSqlHelper(Resource resource, Context context) {
        super(context, databaseName(resource), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Creates the three tables in one transaction, so a failure cannot leave a half-built
        // schema. The tables form a chain: table, then column, then row.
        sqLiteDatabase.beginTransaction();
        try {
            sqLiteDatabase.execSQL(
                    "CREATE TABLE ReferenceTable (Key                 INTEGER PRIMARY KEY, Identifier          TEXT, Name                TEXT)"
            );
            sqLiteDatabase.execSQL(
                    "CREATE TABLE ReferenceColumn (Key                 INTEGER PRIMARY KEY, ReferenceTableKey   INTEGER REFERENCES ReferenceTable(Key), Identifier          TEXT, Name                TEXT, Number              INTEGER)"
            );
            sqLiteDatabase.execSQL(
                    "CREATE TABLE ReferenceRow (Key                 INTEGER PRIMARY KEY, ReferenceColumnKey  INTEGER REFERENCES ReferenceColumn(Key), RowIndex            INTEGER, RowValue            TEXT)"
            );
            sqLiteDatabase.setTransactionSuccessful();
        }
        finally {
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersionNumber, int newVersionNumber) {
    }

    /**
     * Closes the database after reading, so each call reopens it.
     */
    public Map<String, ReferenceTable> readReferenceTablesByIdentifier() {
        SQLiteDatabase sql = getReadableDatabase();
        try {
            return readReferenceTablesByIdentifier(sql);
        }
        finally {
            sql.close();
        }
    }

    /**
     * If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back. The
     * delete of the old contents is rolled back with it, so the earlier data survives.
     */
    public void writeReferenceTables(Collection<ReferenceTable> referenceTables) throws ResourceException{
        SQLiteDatabase sql = getWritableDatabase();
        sql.beginTransaction();

        try {
            writeReferenceTables(sql, referenceTables);
            sql.setTransactionSuccessful();
        }
        finally {
            sql.endTransaction();
            sql.close();
        }
    }

    /**
     * Reads bottom-up: it first groups rows by column key, then columns by table key, and then
     * builds the tables from those maps. This lets three full-table queries stand in for per-table
     * lookups.
     */
    public final Map<String, ReferenceTable> readReferenceTablesByIdentifier(SQLiteDatabase sql) {

        Map<Long, Map<Integer, String>> rowValuesByRow = new HashMap<Long, Map<Integer, String>>();
        Cursor rows = sql.query("ReferenceRow", null, null, null, null, null, null);
        try {
            while (rows.moveToNext()) {
                long columnKey = rows.getLong(rows.getColumnIndex("ReferenceColumnKey"));
                int rowIndex = rows.getInt(rows.getColumnIndex("RowIndex"));
                String rowValue = rows.getString(rows.getColumnIndex("RowValue"));

                // Creates each column's index-to-value map the first time a row for that column is
                // seen.
                Map<Integer, String> rowValues = rowValuesByRow.get(columnKey);
                if (rowValues == null) {
                    rowValues = new HashMap<Integer, String>();
                    rowValuesByRow.put(columnKey, rowValues);
                }
                rowValues.put(rowIndex, rowValue);
            }
        }
        finally {
            rows.close();
        }

        Map<Long, Map<String, ReferenceColumn>> columnsByTable = new HashMap<Long, Map<String, ReferenceColumn>>();
        Cursor columns = sql.query("ReferenceColumn", null, null, null, null, null, null);
        try {
            while (columns.moveToNext()) {
                long columnKey = columns.getLong(columns.getColumnIndex("Key"));
                long tableKey = columns.getLong(columns.getColumnIndex("ReferenceTableKey"));
                String identifier = columns.getString(columns.getColumnIndex("Identifier"));
                String name = columns.getString(columns.getColumnIndex("Name"));
                int numberIndex = columns.getColumnIndex("Number");
                // Number is nullable, so SQL NULL becomes a null Integer rather than 0.
                Integer number = columns.isNull(numberIndex) ? null : Integer.valueOf(columns.getInt(numberIndex));

                Map<String, ReferenceColumn> styleColumns = columnsByTable.get(tableKey);
                if (styleColumns == null) {
                    styleColumns = new HashMap<String, ReferenceColumn>();
                    columnsByTable.put(tableKey, styleColumns);
                }

                // A column with no stored rows gets null here, not an empty map.
                Map<Integer, String> rowValues = rowValuesByRow.get(columnKey);
                // Columns are keyed by identifier, so a later column with the same identifier in
                // the same table replaces the earlier one.
                styleColumns.put(identifier, new ReferenceColumn(name, number, identifier, rowValues));
            }
        }
        finally {
            columns.close();
        }

        Map<String, ReferenceTable> tables = new HashMap<String, ReferenceTable>();
        Cursor tableCursor = sql.query("ReferenceTable", null, null, null, null, null, null);
        try {
            while (tableCursor.moveToNext()) {
                long tableKey = tableCursor.getLong(tableCursor.getColumnIndex("Key"));
                String identifier = tableCursor.getString(tableCursor.getColumnIndex("Identifier"));
                String name = tableCursor.getString(tableCursor.getColumnIndex("Name"));

                // A table with no columns gets null for its column map.
                Map<String, ReferenceColumn> styleColumns = columnsByTable.get(tableKey);

                // Tables with the same identifier collapse to the last one the cursor returns.
                tables.put(identifier, new ReferenceTable(name, identifier, styleColumns));
            }
        }
        finally {
            tableCursor.close();
        }

        return tables;
    }

    /**
     * Replaces all contents. The caller supplies the database and any transaction; the public
     * overload wraps this in one.
     */
    public final void writeReferenceTables(SQLiteDatabase sql, Collection<ReferenceTable> tables) throws ResourceException {
        sql.delete("ReferenceTable", null, null);
        sql.delete("ReferenceColumn", null, null);
        sql.delete("ReferenceRow", null, null);

        for (ReferenceTable table : tables) {
            long tableKey;
            {
                ContentValues values = new ContentValues();
                values.put("Identifier", table.getIdentifier());
                values.put("Name", table.getName());

                // The key returned by insert is the new row id and becomes the parent key for this
                // table's columns. A return of -1 means the insert failed.
                tableKey = sql.insert("ReferenceTable", null, values);
                if (tableKey == -1) {
                    throw new ResourceException("Failed to write reference table data to SQL database");
                }
            }

            for (ReferenceColumn column: table.getColumns()) {
                long columnKey;
                {
                    ContentValues values = new ContentValues();
                    values.put("ReferenceTableKey", tableKey);
                    values.put("Identifier", column.getIdentifier());
                    values.put("Name", column.getName());
                    // A null number is stored as SQL NULL, which the read path turns back into
                    // null.
                    values.put("Number", column.getNumber());

                    columnKey = sql.insert("ReferenceColumn", null, values);
                    if (columnKey == -1) {
                        throw new ResourceException("Failed to write reference column data to SQL database");
                    }
                }

                // The upper bound is inclusive, and indexes with a null value are skipped. For
                // example, with a max index of 2 and values only at 0 and 2, two rows are written,
                // and the read path rebuilds a map with keys 0 and 2.
                for (int rowIndex=0; rowIndex <= column.getMaxRowIndex(); ++rowIndex) {
                    String rowValue = column.getRowValue(rowIndex);
                    if (rowValue != null) {
                        ContentValues values = new ContentValues();
                        values.put("ReferenceColumnKey", columnKey);
                        values.put("RowIndex", rowIndex);
                        values.put("RowValue", rowValue);

                        if (sql.insert("ReferenceRow", null, values) == -1) {
                            throw new ResourceException("Failed to write reference row data to SQL database");
                        }
                    }
                }
            }
        }
    }
}
