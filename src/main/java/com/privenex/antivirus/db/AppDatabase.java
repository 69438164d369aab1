/*
 * One lazily made SQLiteOpenHelper on the application context backs both the threat and the ignore
 * lists. The two stores pass a table name into put, query, queryOne and delete, which convert
 * between rows and ThreatAppEntity; booleans are stored as integers and read back as nonzero.
 */
package com.privenex.antivirus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.antivirus.App;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQLite file with two tables of the same shape: the threats found and the ignored apps.
 * Each table stores one row per package.
 */
public class AppDatabase extends SQLiteOpenHelper {
    static final String TABLE_THREATS = "threat_apps";
    static final String TABLE_IGNORED = "ignored_apps";
    /**
     * query reads columns by position, so this order must match the indexes used there: seen is 4
     * and scan_time is 5.
     */
    private static final String[] COLUMNS = {"package", "banned", "hidden", "unknown_source", "seen", "scan_time"};
    private static AppDatabase sInstance;

    /**
     * Synchronized so that two threads asking at once cannot make two helpers on the same file.
     */
    static synchronized AppDatabase i() {
        if (sInstance == null)
            sInstance = new AppDatabase(App.getContext());
        return sInstance;
    }

    private AppDatabase(Context context) {
        super(context, "antivirus.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[]{TABLE_THREATS, TABLE_IGNORED}) {
            db.execSQL("CREATE TABLE " + table + " (package TEXT PRIMARY KEY, banned INTEGER, hidden INTEGER,"
                    + " unknown_source INTEGER, seen INTEGER, scan_time INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the entity, replacing the row of the same package. */
    void put(String table, ThreatAppEntity e) {
        ContentValues values = new ContentValues();
        values.put("package", e.getPackage());
        values.put("banned", e.getBannedSignal());
        values.put("hidden", e.getHiddenSignal());
        values.put("unknown_source", e.getUnknownSourceSignal());
        values.put("seen", e.getSeen());
        values.put("scan_time", e.getScanTime());
        // Package is the primary key, so putting the same package twice leaves one row holding the
        // second values.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Rows matching the where clause, or every row for a null clause. */
    List<ThreatAppEntity> query(String table, String where, String... args) {
        List<ThreatAppEntity> list = new ArrayList<>();
        // With a null where clause the args are dropped and all rows come back; the cursor closes
        // when the block ends, also on an exception.
        try (Cursor c = getReadableDatabase().query(table, COLUMNS, where, where == null ? null : args,
                null, null, null)) {
            while (c.moveToNext()) {
                ThreatAppEntity e = new ThreatAppEntity(c.getString(0), c.getInt(1) != 0, c.getInt(2) != 0,
                        c.getInt(3) != 0, c.getLong(5));
                // The row constructor takes no seen flag, so it is set afterwards; without this
                // every entity read back would be unseen.
                e.setSeen(c.getInt(4) != 0);
                list.add(e);
            }
        }
        return list;
    }

    ThreatAppEntity queryOne(String table, String packageName) {
        List<ThreatAppEntity> list = query(table, "package = ?", packageName);
        // The primary key allows at most one match; null when the package has no row.
        return list.isEmpty() ? null : list.get(0);
    }

    void delete(String table, String packageName) {
        getWritableDatabase().delete(table, "package = ?", new String[]{packageName});
    }
}
