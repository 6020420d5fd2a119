/*
 * Evaluates lookup(resource, table, keyColumn, valueColumn, keyValue) by finding the key value's
 * row in the key column and returning that row's entry in the value column. The table is resolved
 * through the shared ResourceStore singleton and cached in referenceTable once found; later calls
 * reuse it without rereading the resource and table arguments. Each failure path returns null and
 * logs at most once per instance. validate must ensure five arguments, since getValue reads items
 * 0 to 4 directly.
 */
package com.britetix.android.forms.data.expressions;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.ReferenceColumn;
import com.britetix.android.forms.data.ReferenceData;
import com.britetix.android.forms.data.ReferenceTable;
import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.ResourceStore;

/**
 * Looks up a single value from a table in an imported resource.  Lookups always use this function:
 *
 *   lookup(resourceId, tableId, keyColumn, valueColumn, keyValue)
 */
public final class Lookup extends Expression implements Function {

    /**
     * Shared by every failure path, so after any one error is logged, later and different errors
     * from this instance go unlogged.
     */
    public boolean resourceErrorAlreadyLogged = false;

    public ExpressionList args;
    /**
     * Nothing in this class resets it, so once set, later changes to the resource or table
     * arguments are not seen.
     */
    public ReferenceTable referenceTable;


    @Override
    public String getValue() {
        ReferenceTable table = referenceTable == null ? getReferenceTable() : referenceTable;
        if (null == table) {
            return null;
        }

        String keyColumnName = args.getItem(2).getValue();
        ReferenceColumn keyColumn = table.getColumn(keyColumnName);
        String valueColumnName = args.getItem(3).getValue();
        ReferenceColumn valueColumn = table.getColumn(valueColumnName);
        // The column names are reread on each call; a missing column gives null.
        if (keyColumn == null || valueColumn == null) {
            if (!resourceErrorAlreadyLogged) {
                FormsLog.logErrorLocally(Lookup.class.getName(), "getValue()", "Table " + table.getIdentifier() + " in resource " + args.getItem(0).getValue() + " is missing key column " + keyColumnName + " and/or value column" + valueColumnName);
                resourceErrorAlreadyLogged = true;
            }
            return null;
        }

        Expression keyValueExpr = args.getItem(4);
        // Only a non-negative row index is used; any negative result yields null.
        int rowIndex = keyColumn.getRowIndex(keyValueExpr.getValue());
        return rowIndex >= 0 ? valueColumn.getRowValue(rowIndex) : null;

    }

    @Override
    public boolean hasArgs() {
        return args != null;
    }

    @Override
    public boolean hasValue() {
        String value = getValue();
        // An empty string counts as no value, e.g. a matched row whose value cell is blank.
        return value != null && value.length() > 0;
    }

    @Override
    public void setArgs(ExpressionList args, DataModelNode parent) {
        this.args = args;
    }

    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
        args.substituteNode(oldNode, newNode);
    }

    @Override
    public void validate() {
        if (args == null || args.itemCount() != 5) {
            throw new IllegalStateException("function requires 5 arguments: lookup(resource, table, key_column, value_column, key_value) ");
        }
        args.validate();
    }

    @Override
    public boolean deferArgumentParsing() { return false; }

    /**
     * Resolves the resource, then its reference data, then the table, stopping with null at the
     * first missing step.
     */
    private ReferenceTable getReferenceTable() {
        String resourceId = args.getItem(0).getValue();
        Resource resource = ResourceStore.getInstance().getResource(resourceId);
        if (resource == null) {
            if (!resourceErrorAlreadyLogged) {
                FormsLog.logErrorLocally(Lookup.class.getName(), "getReferenceTable()", "No resource available for identifier " + resourceId);
                resourceErrorAlreadyLogged = true;
            }
            return null;
        }

        String tableId = args.getItem(1).getValue();
        ReferenceData referenceData = resource.getReferenceData();
        if (referenceData == null) {
            if (!resourceErrorAlreadyLogged) {
                FormsLog.logErrorLocally(Lookup.class.getName(), "getReferenceData()", "Resource " + resourceId + " does not contain resource data with identifier "+ tableId);
                resourceErrorAlreadyLogged = true;
            }
            return null;
        }

        // Assigning the field here caches the table for later getValue calls; a null result leaves
        // it null, so the next call retries the resolution.
        referenceTable = referenceData.getTable(tableId);
        if (referenceTable == null) {
            if (!resourceErrorAlreadyLogged) {
                FormsLog.logErrorLocally(Lookup.class.getName(), "getReferenceTable()", "Resource " + resourceId + " does not contain a table with identifier " + tableId);
                resourceErrorAlreadyLogged = true;
            }
            return null;
        }
        return referenceTable;
    }
}
