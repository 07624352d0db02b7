package com.obvinia.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved scans, their detections and the per-scan app list.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "scans.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * infections and scan_apps point at a scans row only through scanid. There is no foreign key,
     * so the database neither checks nor cascades that link.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE scans (_id INTEGER PRIMARY KEY AUTOINCREMENT, infections INTEGER, "
                + "files_scanned INTEGER, packages_scanned INTEGER, scan_started TEXT, scan_finished TEXT, "
                + "scan_elapsed_sec INTEGER, server_scan_id INTEGER)");
        db.execSQL("CREATE TABLE infections (_id INTEGER PRIMARY KEY AUTOINCREMENT, scanid INTEGER NOT NULL, "
                + "location TEXT, description TEXT, type INTEGER, label TEXT)");
        db.execSQL("CREATE TABLE scan_apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, scanid INTEGER NOT NULL, "
                + "appjson TEXT, location TEXT, hash TEXT)");
    }

    /**
     * Raising DATABASE_VERSION runs this method, which leaves the existing tables and rows exactly
     * as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores each detection under the scan's row id. */
    public void insertInfections(SQLiteDatabase db, List<ContentValues> infections, long scanId) {
        for (ContentValues infection : infections) {
            // The caller's values are copied, so adding scanid does not change them. The given
            // scanId replaces any scanid already in a value set.
            ContentValues row = new ContentValues(infection);
            row.put("scanid", scanId);
            db.insert("infections", null, row);
        }
    }

    /** The scan's row, or null. */
    public ContentValues getScan(SQLiteDatabase db, long scanId) {
        // _id has integer affinity, so the id bound as text still compares as a number.
        Cursor cursor = db.query("scans", null, "_id=?", new String[]{String.valueOf(scanId)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            return row;
        } finally {
            cursor.close();
        }
    }

    /** Every saved scan, newest first. */
    public List<ContentValues> getScans(SQLiteDatabase db) {
        List<ContentValues> scans = new ArrayList<>();
        // AUTOINCREMENT ids only grow, so descending _id order puts the newest scan first.
        Cursor cursor = db.query("scans", null, null, null, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                scans.add(row);
            }
        } finally {
            cursor.close();
        }
        return scans;
    }

    /** The scan's detections, each with the cid and scanid they are uploaded with. */
    public ArrayList<ContentValues> getInfections(SQLiteDatabase db, long scanId, int cid) {
        ArrayList<ContentValues> infections = new ArrayList<>();
        // Only these four columns are read, so each row has no _id. cid and scanid are added after
        // the copy and are not read from the table.
        Cursor cursor = db.query("infections", new String[]{"location", "description", "type", "label"},
                "scanid=?", new String[]{String.valueOf(scanId)}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                row.put("cid", cid);
                row.put("scanid", scanId);
                infections.add(row);
            }
        } finally {
            cursor.close();
        }
        return infections;
    }

    /** The scan's stored app list (its "appjson"), or null. */
    public ContentValues getScanApps(SQLiteDatabase db, long scanId) {
        // Rows written by updateAppListHash have a NULL appjson, so the filter skips them.
        // Ordering by _id returns the oldest stored list when there are several.
        Cursor cursor = db.query("scan_apps", new String[]{"appjson"}, "scanid=? AND appjson IS NOT NULL",
                new String[]{String.valueOf(scanId)}, null, null, "_id");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues row = new ContentValues();
            row.put("appjson", cursor.getString(0));
            return row;
        } finally {
            cursor.close();
        }
    }

    public void deleteScanApps(SQLiteDatabase db, long scanId) {
        // Only app-list rows go. The hash rows of the same scan have a NULL appjson and remain.
        db.delete("scan_apps", "scanid=? AND appjson IS NOT NULL", new String[]{String.valueOf(scanId)});
    }

    /** Records the hash of a detected package or file of the scan. */
    public void updateAppListHash(SQLiteDatabase db, String location, String hash, long scanId) {
        ContentValues row = new ContentValues();
        row.put("hash", hash);
        // update returns the number of changed rows. Zero means no row exists for this scan and
        // location, so one is inserted with the hash. If several rows match, all of them get the
        // hash.
        if (db.update("scan_apps", row, "scanid=? AND location=?", new String[]{String.valueOf(scanId), location}) == 0) {
            row.put("scanid", scanId);
            row.put("location", location);
            db.insert("scan_apps", null, row);
        }
    }
}
