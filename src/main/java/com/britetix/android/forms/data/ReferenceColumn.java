/*
 * Stores one reference-table column as an array indexed by row number, with null wherever no row
 * was given, and answers lookups by index or, through a reverse map built on first use, by value.
 * For example, rows {0:"a", 2:"c"} become ["a", null, "c"] with a maximum row index of 2.
 */
package com.britetix.android.forms.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReferenceColumn {
    public String name;
    public Integer number;
    public String identifier;
    public String[] rowValues;
    /**
     * Written once, after the map is fully built; volatile lets readers see a complete map without
     * taking the lock.
     */
    public volatile Map<String, Integer> rowIndicesByValue;

    public ReferenceColumn(String name, Integer number, String identifier, Map<Integer, String> rowValuesByNumber) {
        if (identifier == null || identifier.trim().length() == 0) {
            throw new IllegalArgumentException("Reference column identifier can't be blank");
        }

        this.name = name;
        this.number = number;
        this.identifier = identifier.trim();

        if (rowValuesByNumber == null || rowValuesByNumber.isEmpty()) {
            rowValues = new String[0];
        } else {
            int max = -1;
            Set<Integer> rowNumbers = rowValuesByNumber.keySet();

            for (Integer rowNumber : rowNumbers) {
                max = Math.max(max, rowNumber);
            }

            // A negative maximum, or Integer.MAX_VALUE, where max + 1 would overflow to a negative
            // array size, is rejected before allocation.
            if (max < 0 || max == Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Reference column row number out of range: " + max);
            }

            try {
                rowValues = new String[max + 1];
            } catch (OutOfMemoryError e) {
                throw new IllegalArgumentException("Reference column row number too large: " + max);
            }

            for (Integer rowNumber : rowNumbers) {
                String rowValue = rowValuesByNumber.get(rowNumber);
                rowValues[rowNumber] = rowValue;
            }
        }
    }

    public final synchronized void buildValueToIndexMap() {
        // A second check under the lock stops concurrent first calls from building the map twice.
        if (rowIndicesByValue != null) {
            return;
        }

        Map<String, Integer> map = new HashMap<String, Integer>();

        for (int i = 0; i < rowValues.length; ++i) {
            // Repeated values keep the last index, so ["a", "b", "a"] maps "a" to 2; null gaps map
            // the null key to the last empty row.
            map.put(rowValues[i], i);
        }

        rowIndicesByValue = map;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getMaxRowIndex() {
        // An empty column yields -1.
        return rowValues.length - 1;
    }

    public String getName() {
        return name;
    }

    public Integer getNumber() {
        return number;
    }

    public int getRowIndex(String value) {
        if (rowIndicesByValue == null) {
            buildValueToIndexMap();
        }

        Integer index = rowIndicesByValue.get(value);

        if (index == null) {
            // -1 signals a value absent from the column.
            return -1;
        } else {
            return index;
        }
    }

    public String getRowValue(int index) {
        if (rowValues == null || index < 0 || index >= rowValues.length) {
            return null;
        } else {
            return rowValues[index];
        }
    }
}
