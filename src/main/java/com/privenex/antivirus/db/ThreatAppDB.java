/*
 * Reads and writes the threat table through the shared AppDatabase, with no cache of its own.
 */
package com.privenex.antivirus.db;

import java.util.List;

/**
 * The apps that the last scans flagged.
 */
public class ThreatAppDB {
    private static final ThreatAppDB sInstance = new ThreatAppDB();

    public static ThreatAppDB i() {
        return sInstance;
    }

    private AppDatabase db() {
        return AppDatabase.i();
    }

    public List<ThreatAppEntity> getAll() { return db().query(AppDatabase.TABLE_THREATS, null); }
    /**
     * Loads every row just to count them.
     */
    public int getCount() { return getAll().size(); }
    public ThreatAppEntity getOneByPackage(String packageName) { return db().queryOne(AppDatabase.TABLE_THREATS, packageName); }
    /**
     * seen is stored as 0 or 1, so this gives the rows not yet marked seen.
     */
    public List<ThreatAppEntity> getUnseenThreats() { return db().query(AppDatabase.TABLE_THREATS, "seen = 0"); }
    public void add(ThreatAppEntity e) { db().put(AppDatabase.TABLE_THREATS, e); }
    public void delete(ThreatAppEntity e) { db().delete(AppDatabase.TABLE_THREATS, e.getPackage()); }
    /**
     * A null where clause deletes every row of the table.
     */
    public void deleteAll() { db().getWritableDatabase().delete(AppDatabase.TABLE_THREATS, null, null); }
}
