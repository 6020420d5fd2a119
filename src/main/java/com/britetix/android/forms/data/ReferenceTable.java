/*
 * Holds one reference table: a trimmed, non-blank identifier, its columns keyed by identifier, and
 * rowCount set to the largest maximum row index among the columns. For example, columns with
 * maximum indices 2 and 4 give rowCount 4, while no columns or only empty columns give 0.
 */
package com.britetix.android.forms.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ReferenceTable {
    public String name;
    public String identifier;
    public Map<String, ReferenceColumn> columnsByIdentifier;
    public int rowCount;

    public ReferenceTable(String name, String identifier, Map<String, ReferenceColumn> columnsByIdentifier) {
        if (identifier == null || identifier.trim().length() == 0) {
            throw new IllegalArgumentException("Reference table identifier can't be blank");
        }

        this.name = name;
        this.identifier = identifier.trim();
        // A null column map becomes an empty one, so getColumns() and getColumn() need no null
        // checks.
        this.columnsByIdentifier = (columnsByIdentifier == null) ? (new HashMap<String, ReferenceColumn>()) : (columnsByIdentifier);

        rowCount = 0;

        for (ReferenceColumn column : this.columnsByIdentifier.values()) {
            // Starting from 0 means empty columns, whose maximum index is -1, never lower the
            // result.
            rowCount = Math.max(rowCount, column.getMaxRowIndex());
        }
    }

    public ReferenceColumn getColumn(String identifier) {
        return columnsByIdentifier.get(identifier);
    }

    public Collection<ReferenceColumn> getColumns() {
        return columnsByIdentifier.values();
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public int getRowCount() {
        return rowCount;
    }
}
