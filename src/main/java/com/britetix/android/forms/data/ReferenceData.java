/*
 * Builds reference data for a resource either by parsing a JSON array of tables, each holding
 * columns that hold numbered rows, and writing them to the resource's SQLite database, or by
 * reading tables back from that existing database. The parser matches keys case-insensitively,
 * skips null-valued keys so the field stays unset, logs and skips unknown keys, and throws on
 * missing, negative or duplicate row numbers and on duplicate column or table identifiers. Blank
 * identifiers are rejected by the ReferenceColumn and ReferenceTable constructors.
 */
package com.britetix.android.forms.data;

import android.content.Context;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.sql.ReferenceDataSqlHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReferenceData {
    public Resource resource;
    public ReferenceDataSqlHelper sqlHelper;
    public Map<String, ReferenceTable> tablesByIdentifier;

    /**
     * Expects [{table_name, table_id, columns: [{column_name, column_number, column_id, rows:
     * [{row_number, row_value}]}]}]. The whole document is parsed and validated in memory before
     * anything is written to the database.
     */
    public static ReferenceData generate(Resource resource, JsonReader json, Context context) throws Exception {
        Map<String, ReferenceTable> tablesByIdentifier = new HashMap<String, ReferenceTable>();
        String parseToken;

        json.beginArray();

        while (json.hasNext()) {
            json.beginObject();

            String tableName = null;
            String tableIdentifier = null;
            Map<String, ReferenceColumn> columnsByIdentifier = null;

            while (json.hasNext()) {
                // Locale.US gives lowercasing that does not depend on the device locale, so keys
                // such as "TABLE_ID" still match.
                parseToken = json.nextName().toLowerCase(Locale.US);

                // A null value is consumed and ignored, leaving the field at its previous value,
                // so a null table_id or column_id ends in the constructor's blank-identifier
                // exception.
                if (json.peek() == JsonToken.NULL) {
                    json.nextNull();
                    continue;
                }

                if (parseToken.equals("table_name")) {
                    tableName = json.nextString().trim();
                } else if (parseToken.equals("table_id")) {
                    tableIdentifier = json.nextString().trim();
                } else if (parseToken.equals("columns")) {
                    // A second "columns" key replaces the map, discarding columns parsed from the
                    // first.
                    columnsByIdentifier = new HashMap<String, ReferenceColumn>();
                    json.beginArray();

                    while (json.hasNext()) {
                        json.beginObject();

                        String name = null;
                        Integer number = null;
                        String identifier = null;
                        Map<Integer, String> rowValuesByNumber = null;

                        while (json.hasNext()) {
                            parseToken = json.nextName().toLowerCase(Locale.US);

                            if (json.peek() == JsonToken.NULL) {
                                json.nextNull();
                                continue;
                            }

                            if (parseToken.equals("column_name")) {
                                name = json.nextString().trim();
                            } else if (parseToken.equals("column_number")) {
                                number = json.nextInt();
                            } else if (parseToken.equals("column_id")) {
                                identifier = json.nextString().trim();
                            } else if (parseToken.equals("rows")) {
                                rowValuesByNumber = new HashMap<Integer, String>();
                                json.beginArray();

                                while (json.hasNext()) {
                                    json.beginObject();

                                    Integer rowNumber = null;
                                    String rowValue = null;

                                    while (json.hasNext()) {
                                        parseToken = json.nextName().toLowerCase(Locale.US);

                                        if (json.peek() == JsonToken.NULL) {
                                            json.nextNull();
                                            continue;
                                        }

                                        if (parseToken.equals("row_number")) {
                                            rowNumber = json.nextInt();
                                        } else if (parseToken.equals("row_value")) {
                                            rowValue = json.nextString().trim();
                                        } else {
                                            FormsLog.logWarning("", "", "Unrecognized key '" + parseToken + "' in reference column JSON.");
                                            json.skipValue();
                                        }
                                    }

                                    json.endObject();

                                    // A row needs a number to be placed; a missing row_value is
                                    // allowed and stores null.
                                    if (rowNumber == null) {
                                        throw new ResourceException("Reference data row is missing row_number");
                                    }

                                    if (rowNumber < 0) {
                                        throw new ResourceException("Reference data row has negative row_number");
                                    }

                                    // Duplicates are rejected here because the later put would
                                    // silently overwrite the earlier row.
                                    if (rowValuesByNumber.containsKey(rowNumber)) {
                                        throw new ResourceException("Reference data rows have duplicate row_number " + rowNumber.toString());
                                    }

                                    rowValuesByNumber.put(rowNumber, rowValue);
                                }

                                json.endArray();
                            } else {
                                FormsLog.logWarning("", "", "Unrecognized key '" + parseToken + "' in reference column JSON.");
                                json.skipValue();
                            }
                        }

                        json.endObject();

                        ReferenceColumn column = new ReferenceColumn(name, number, identifier, rowValuesByNumber);

                        // The column's identifier is trimmed, so " a" and "a" count as the same
                        // identifier in the duplicate check.
                        identifier = column.getIdentifier();

                        if (columnsByIdentifier.containsKey(identifier)) {
                            throw new ResourceException("Reference data contains multiple columns with identifier " + identifier);
                        }

                        columnsByIdentifier.put(identifier, column);
                    }

                    json.endArray();
                } else {
                    FormsLog.logWarning("", "", "Unrecognized key '" + parseToken + "' in reference table JSON.");
                    json.skipValue();
                }
            }

            json.endObject();

            // When no "columns" key was present, columnsByIdentifier is still null and the table
            // receives an empty column map.
            ReferenceTable table = new ReferenceTable(tableName, tableIdentifier, columnsByIdentifier);

            tableIdentifier = table.getIdentifier();

            if (tablesByIdentifier.containsKey(tableIdentifier)) {
                throw new ResourceException("Reference data contains multiple tables with identifier " + tableIdentifier);
            }

            tablesByIdentifier.put(tableIdentifier, table);
        }

        json.endArray();

        try {
            // The constructor and the write share one try, so a failure in either deletes the
            // resource's database before the exception is rethrown, leaving no partially written
            // database.
            ReferenceData referenceData = new ReferenceData(resource, context, tablesByIdentifier);
            referenceData.sqlHelper.writeReferenceTables(referenceData.tablesByIdentifier.values());

            return referenceData;
        } catch (Exception e) {
            ReferenceDataSqlHelper.deleteDatabase(resource, context);
            throw e;
        }
    }

    /**
     * Returns null when the resource has no database yet, so callers must check before use.
     */
    public static ReferenceData getReferenceData(Resource resource, Context context) {
        if (ReferenceDataSqlHelper.databaseExists(resource, context) == false) {
            return null;
        }

        return new ReferenceData(resource, context);
    }

    /** Loads the reference tables from the resource's existing database. */
    public ReferenceData(Resource resource, Context context) {
        this.resource = resource;

        sqlHelper = new ReferenceDataSqlHelper(resource, context);

        tablesByIdentifier = sqlHelper.readReferenceTablesByIdentifier();
    }

    /**
     * Uses tables already parsed and does not read the database; generate() writes them afterward.
     */
    public ReferenceData(Resource resource, Context context, Map<String, ReferenceTable> tablesByIdentifier) {
        this.resource = resource;

        sqlHelper = new ReferenceDataSqlHelper(resource, context);
        this.tablesByIdentifier = tablesByIdentifier;
    }

    public Resource getResource() {
        return resource;
    }

    /**
     * Null when no table has that identifier; lookups are exact, against the trimmed identifier.
     */
    public ReferenceTable getTable(String identifier) {
        return tablesByIdentifier.get(identifier);
    }
}
