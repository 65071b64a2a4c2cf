/*
 * Keeps analytics events in a local SQLite table between uploads, grouped by app id. Callers add
 * rows with insertEvent and read a batch of at most 50 with getEvents. After a send, they pass the
 * returned last id to deleteSentEvents with the same app id and log flag, and deleteExpiredEvents
 * trims rows by insert time. The nested helper owns the database file, creates or rebuilds the
 * table and index, and deletes the file when an SQLite error is caught.
 */
package com.selmeno.dmhubsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide wrapper around the single table e: a is the event JSON, b the insert time in ms, c
 * the log flag, d the app id. Every method closes the helper when done, so each call reopens
 * the database.
 */
class DMHubDbAdapter {
    private static DMHubDbAdapter instance;
    private static final Object INSTANCE_LOCK = new Object();
    private final DMHubDbHelper dbHelper;

    /**
     * Creates the single adapter under a lock; the context is used only on the first call.
     */
    static DMHubDbAdapter getInstance(Context context) {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new DMHubDbAdapter(context);
            }
        }
        return instance;
    }

    private DMHubDbAdapter(Context context) {
        dbHelper = new DMHubDbHelper(context, "dmhub.db");
    }

    /**
     * Returns the number of stored rows of this app after the insert. Returns -2 when space
     * is short and -3 when SQLite fails; in the -3 case the database file has been deleted and
     * every queued row is lost.
     */
    int insertEvent(JSONObject pData, String appName, boolean logData) {
        // The space check runs before the database is opened, so a full device gets -2 without the
        // file being touched.
        if (!hasEnoughSpace()) {
            Logger.error(
                    "DMHubSDK.Database",
                    "There is not enough space left on the device to store DMHub data, so data was discarded!"
            );
            return -2;
        }

        // Stays -3 unless the count query completes, so every caught SQLite error yields -3.
        int queryResult = -3;
        SQLiteDatabase db;
        Cursor cursor = null;

        try {
            db = dbHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("a", pData.toString());
            cv.put("b", System.currentTimeMillis());
            cv.put("c", logData);
            cv.put("d", appName);

            db.insert("e", null, cv);

            // Counts every row of this app, log rows included; inserting into a queue of 40
            // returns 41.
            cursor = db.rawQuery("SELECT COUNT(*) FROM e WHERE d = ?", new String[]{String.valueOf(appName)});
            cursor.moveToFirst();
            queryResult = cursor.getInt(0);
        } catch (SQLiteException e) {
            Logger.error(
                    "DMHubSDK.Database",
                    "Could not add DMHub data to table event. Re-initializing database.",
                    e
            );
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
            // Drops every queued event of every app. The next open recreates the table through
            // onCreate.
            dbHelper.deleteDatabase();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            dbHelper.close();
        }
        return queryResult;
    }

    /**
     * Deletes rows of this app with _id up to and including lastSentId. lastSentId goes into the
     * SQL text as is, so it must be an id taken from getEvents. When logData is false, only rows
     * with c = 0 are removed.
     */
    void deleteSentEvents(String lastSentId, String appName, boolean logData) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Builds, for example, "_id <=57 AND d = ?", plus " AND c = 0" when logData is false,
            // matching the filter getEvents used to produce that id.
            StringBuilder whereValueBuilder = new StringBuilder();
            whereValueBuilder.append("_id")
                    .append(" <=")
                    .append(lastSentId)
                    .append(" AND ")
                    .append("d")
                    .append(" = ?");
            if (!logData) {
                whereValueBuilder.append(" AND ")
                        .append("c").append(" = 0");
            }
            String whereValue = whereValueBuilder.toString();
            db.delete("e", whereValue, new String[]{String.valueOf(appName)});
        } catch (SQLiteException e) {
            Logger.error("DMHubSDK.Database", "Could not clean sent DMHub records from table event. Re-initializing database.", e);
            dbHelper.deleteDatabase();
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Removes rows of every app whose insert time is at or before the cutoff.
     */
    void deleteExpiredEvents(long expirationTimeMillis) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The cutoff is an absolute epoch time in ms compared with b, which insertEvent sets
            // from System.currentTimeMillis, so callers pass a point in time, not an age.
            String timeWhere = "b <= " + expirationTimeMillis;
            db.delete("e", timeWhere, null);

        } catch (SQLiteException e) {
            Logger.error("DMHubSDK.Database", "Could not clean timeout DMHub records from table event. Re-initializing database.", e);
            dbHelper.deleteDatabase();
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Returns {lastId, JSON array text, count}, or null when nothing is readable or a query fails.
     * The array holds up to 50 events, oldest insert time first, while the count covers all
     * matching rows: with 120 queued rows it returns 50 events and "120".
     */
    String[] getEvents(String appName, boolean logData) {
        String[] ret = null;
        String data = null;
        String lastId = null;
        String eventCnt = null;
        Cursor cursor = null;
        Cursor cursorCnt = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            StringBuilder querySB = new StringBuilder();
            querySB.append("SELECT * FROM e WHERE d = ?");

            StringBuilder queryCntSB = new StringBuilder();
            queryCntSB.append("SELECT COUNT(*) FROM e WHERE d = ?");

            // Without logData, rows whose c is not 0 are left out of both the batch and the count,
            // so the two stay consistent.
            if (!logData) {
                querySB.append(" AND c = 0");
                queryCntSB.append(" AND c = 0");
            }
            querySB.append(" ORDER BY b ASC LIMIT 50");

            String queryStr = querySB.toString();
            String queryCntStr = queryCntSB.toString();
            String[] selectionArgs = new String[]{String.valueOf(appName)};

            cursor = db.rawQuery(queryStr, selectionArgs);
            cursorCnt = db.rawQuery(queryCntStr, selectionArgs);
            cursorCnt.moveToFirst();
            eventCnt = String.valueOf(cursorCnt.getInt(0));

            JSONArray arrayData = new JSONArray();

            while (cursor.moveToNext()) {
                // lastId comes from the final row of the batch whether or not that row's JSON
                // parses.
                if (cursor.isLast()) {
                    lastId = cursor.getString(cursor.getColumnIndex("_id"));
                }
                try {
                    // Rows whose text is not a JSON object are left out of the array but stay in
                    // the table and in the count.
                    JSONObject eventData = new JSONObject(cursor.getString(cursor.getColumnIndex("a")));
                    arrayData.put(eventData);
                } catch (JSONException e) {
                    // Ignore this object
                }
            }

            if (arrayData.length() > 0) {
                data = arrayData.toString();
            }
        } catch (SQLiteException e) {
            Logger.error("DMHubSDK.Database", "Could not pull records for DMHub out of database. Waiting to send.", e);
            lastId = null;
            data = null;
        } finally {
            dbHelper.close();
            if (null != cursor) {
                cursor.close();
            }
            if (null != cursorCnt) {
                cursorCnt.close();
            }
        }

        // An empty batch, or one in which no row parsed, leaves lastId or data null and gives
        // null.
        if (null != lastId && null != data) {
            ret = new String[]{lastId, data, eventCnt};
        }

        return ret;
    }

    File getDatabaseFile() {
        return dbHelper.databaseFile;
    }

    void resetDatabase() {
        // Deletes the file outright, dropping the rows of every app; the next access recreates the
        // table through onCreate.
        dbHelper.deleteDatabase();
    }

    private boolean hasEnoughSpace() {
        return dbHelper.hasEnoughSpace();
    }

    private static class DMHubDbHelper extends SQLiteOpenHelper {

        private final File databaseFile;

        DMHubDbHelper(Context context, String dbName) {
            // Schema version 2; an older existing database file goes through onUpgrade.
            super(context, dbName, null, 2);

            databaseFile = context.getDatabasePath(dbName);
        }

        boolean hasEnoughSpace() {
            // Passes when no file exists yet or the free space on its volume is at least the
            // file's current size; a 3 MB database needs 3 MB free.
            return !databaseFile.exists() || databaseFile.getUsableSpace() >= databaseFile.length();
        }

        void deleteDatabase() {
            // The helper is closed before the file is removed so no open handle refers to it.
            close();
            databaseFile.delete();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String eventTableCreate = "CREATE TABLE e (_id INTEGER PRIMARY KEY AUTOINCREMENT, a TEXT NOT NULL, b INTEGER NOT NULL, c INTEGER DEFAULT 0, d TEXT NOT NULL DEFAULT '')";
            db.execSQL(eventTableCreate);
            // The index on b serves the ORDER BY b in getEvents and the time filter in
            // deleteExpiredEvents.
            db.execSQL("CREATE INDEX IF NOT EXISTS time_idx ON e (b);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the old table and all its rows instead of migrating them.
            db.execSQL("DROP TABLE IF EXISTS e");
            String eventTableCreate = "CREATE TABLE e (_id INTEGER PRIMARY KEY AUTOINCREMENT, a TEXT NOT NULL, b INTEGER NOT NULL, c INTEGER DEFAULT 0, d TEXT NOT NULL DEFAULT '')";
            db.execSQL(eventTableCreate);
            db.execSQL("CREATE INDEX IF NOT EXISTS time_idx ON e (b);");
        }
    }
}
