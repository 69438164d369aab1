/*
 * Reads and writes the ignored-apps table through the shared AppDatabase; each call goes to the
 * database, and nothing is cached here.
 */
package com.privenex.antivirus.db;

import java.util.List;

/**
 * The apps that the user keeps out of scans.
 */
public class IgnoredAppDB {
    private static final IgnoredAppDB sInstance = new IgnoredAppDB();

    public static IgnoredAppDB i() {
        return sInstance;
    }

    private AppDatabase db() {
        return AppDatabase.i();
    }

    public List<ThreatAppEntity> getAll() { return db().query(AppDatabase.TABLE_IGNORED, null); }
    public ThreatAppEntity getOneByPackage(String packageName) { return db().queryOne(AppDatabase.TABLE_IGNORED, packageName); }
    /**
     * True when the package has a row, found by loading that one row.
     */
    public boolean exists(String packageName) { return getOneByPackage(packageName) != null; }
    /**
     * Adding a package that is already present replaces its row.
     */
    public void add(ThreatAppEntity e) { db().put(AppDatabase.TABLE_IGNORED, e); }
    public void delete(ThreatAppEntity e) { delete(e.getPackage()); }
    public void delete(String packageName) { db().delete(AppDatabase.TABLE_IGNORED, packageName); }
}
