/*
 * Holds an optional database row key for subclasses; null means no key has been set or it was
 * cleared.
 */
package com.britetix.android.forms.data.sql;

public abstract class SqlEntity {

    public Long sqlKey;

    public boolean hasSqlKey() {
        return sqlKey != null;
    }

    public Long getSqlKey() {
        return sqlKey;
    }

    public void clearSqlKey() {
        sqlKey = null;
    }

    public void setSqlKey(long sqlKey) {
        this.sqlKey = sqlKey;
    }
}
