/*
 * Keeps one SQLite table of resource metadata, one row per resource, with the identifier used as
 * the lookup key. updateResource finds a resource's row key by identifier and then inserts or
 * updates the row in the same transaction, recording the key on the Resource. getResources and
 * readResource turn rows back into Resource objects that carry their keys. deleteRemovedResources
 * prunes rows whose identifiers are no longer live, and reset deletes the whole database file.
 */
package com.britetix.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.ResourceException;

import java.io.File;
import java.util.Collection;

/**
 * All databases opened here share the single file "DeviceMagicResources" at schema version 1.
 */
public final class ResourcesSqlHelper extends SQLiteOpenHelper {

    public ResourcesSqlHelper(Context context) {
        super(context, "DeviceMagicResources", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.beginTransaction();
        try {
            sqLiteDatabase.execSQL("CREATE TABLE Resource (Key                  INTEGER PRIMARY KEY, ServerId             INTEGER, Identifier           TEXT, Version              INTEGER, ContentMD5           TEXT, MimeType             TEXT, GeneratedContentMD5  TEXT, GeneratedMimeType    TEXT, Description          TEXT)"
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

    public boolean reset() {
        // The database is opened only to learn its file path. It is closed before the file is
        // deleted.
        SQLiteDatabase sql = getWritableDatabase();
        String path = sql.getPath();
        sql.close();

        File dbFile = new File(path);
        return dbFile.delete();
    }

    // If resources is empty or null, will delete all resources
    public void deleteRemovedResources(Collection<String> liveIdentifiers) {
        if (liveIdentifiers == null || liveIdentifiers.isEmpty()) {
            // The where clause "1" matches every row and makes SQLite report how many rows were
            // deleted, which feeds the log message.
            int count = getWritableDatabase().delete("Resource", "1", null);
            if (count > 0) {
                FormsLog.logInfo("ResourceSql", "All resources (" + Integer.toString(count) + " in total) deleted.");
            }
            return;
        }

        // The string built here is used as the operand of NOT IN, so every row whose identifier is
        // absent from the live set is removed.
        String liveIdentifiersList = FormsSqlHelper.whereClauseList(liveIdentifiers, true);
        int count = getWritableDatabase().delete("Resource", "Identifier NOT IN " + liveIdentifiersList, null);
        if (count > 0) {
            FormsLog.logInfo("ResourceSql", "Resources not in live resource list (" + Integer.toString(count) + " in total) deleted.");
        }
    }

    /**
     * The lookup and the write share one transaction, so the row key chosen cannot change between
     * them. On an exception, the write is rolled back.
     */
    public void updateResource(Resource resource) throws ResourceException {
        SQLiteDatabase sql = getWritableDatabase();
        sql.beginTransaction();
        try {
            long resourceKey = findResourceKey(sql, resource);
            addOrUpdateResource(sql, resource, resourceKey);
            sql.setTransactionSuccessful();
        }
        finally {
            sql.endTransaction();
        }
    }

    /**
     * Returns the Key of the first row whose identifier matches, or -1 if there is none. The -1
     * tells addOrUpdateResource to insert.
     */
    public final long findResourceKey(SQLiteDatabase sql, Resource resource) {
        Cursor cursor = sql.query(
                "Resource",
                new String[] { "Key" },
                "Identifier=?",
                new String[] { resource.getIdentifier() },
                null, null, null
        );
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("Key"));
            }
        }
        finally {
            cursor.close();
        }

        return -1;
    }

    /**
     * Writes every metadata column on both paths, so an update overwrites the whole row. On
     * success, the Resource's key matches the row in the table.
     */
    public final void addOrUpdateResource(SQLiteDatabase sql, Resource resource, long resourceKey) throws ResourceException {
        ContentValues values = new ContentValues();
        values.put("ServerId", resource.getServerId());
        values.put("Identifier", resource.getIdentifier());
        values.put("Version", resource.getVersion());
        values.put("ContentMD5", resource.getContentMD5());
        values.put("MimeType", resource.getMimeType());
        values.put("GeneratedContentMD5", resource.getGeneratedContentMD5());
        values.put("GeneratedMimeType", resource.getGeneratedMimeType());
        values.put("Description", resource.getDescription());

        if (resourceKey == -1) {
            long result  = sql.insert("Resource", null, values);
            if (result == -1) {
                throw new ResourceException("Failed inserting resource with identifier " + resource.getIdentifier() + " into SQL table");
            }
            resource.setSqlKey(result);
        }
        else {
            String identifierClause = "Key=?";
            String[] identifierClauseArgs = new String[] { Long.toString(resourceKey) };
            int result = sql.update("Resource", values, identifierClause, identifierClauseArgs);
            // Any count other than 1 is treated as failure, including 0 when the row was deleted
            // after the key was looked up.
            if (result != 1) {
                throw new ResourceException("Failed updating resource with identifier " + resource.getIdentifier() + " into SQL table");
            }
            resource.setSqlKey(resourceKey);
        }
    }

    public Resource[] getResources() {
        SQLiteDatabase sql = getWritableDatabase();
        Cursor resourcesCursor = sql.query(
                "Resource",
                null, null, null, null, null, null
        );

        try {
            // An empty result returns an empty array, never null.
            if (!resourcesCursor.moveToFirst()) {
                return new Resource[0];
            }

            // The array is sized from the cursor's count. Each pass reads the current row and then
            // advances, so the moveToFirst above is needed for the first read.
            Resource[] resources = new Resource[resourcesCursor.getCount()];
            for (int i = 0; i < resources.length; ++i) {
                resources[i] = readResource(resourcesCursor);
                resourcesCursor.moveToNext();
            }

            return resources;
        }
        finally {
            resourcesCursor.close();
        }
    }

    /**
     * Reads only the row the cursor is on and does not move it; the caller controls iteration.
     */
    public final Resource readResource(Cursor resourcesCursor) {
        long resourceKey = resourcesCursor.getLong(resourcesCursor.getColumnIndex("Key"));
        long serverId = resourcesCursor.getLong(resourcesCursor.getColumnIndex("ServerId"));
        String identifier = resourcesCursor.getString(resourcesCursor.getColumnIndex("Identifier"));
        int version = resourcesCursor.getInt(resourcesCursor.getColumnIndex("Version"));
        String contentMD5 = resourcesCursor.getString(resourcesCursor.getColumnIndex("ContentMD5"));
        String mimeType = resourcesCursor.getString(resourcesCursor.getColumnIndex("MimeType"));
        String generatedContentMD5 = resourcesCursor.getString(resourcesCursor.getColumnIndex("GeneratedContentMD5"));
        String generatedMimeType = resourcesCursor.getString(resourcesCursor.getColumnIndex("GeneratedMimeType"));
        String description = resourcesCursor.getString(resourcesCursor.getColumnIndex("Description"));

        Resource resource = new Resource(serverId, identifier, version, contentMD5, mimeType, generatedContentMD5, generatedMimeType, description);

        // The row Key is attached after construction, so a loaded resource can later be updated in
        // place.
        resource.setSqlKey(resourceKey);

        return resource;
    }
}
