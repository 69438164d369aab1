package com.privenex.antivirus.db;

import com.privenex.antivirus.model.ThreatInfo;

/**
 * One app with the threat signals of its last scan, as stored in the threat and ignore tables.
 */
public class ThreatAppEntity {
    private String mPackage;
    private boolean mBanned;
    private boolean mHidden;
    private boolean mUnknownSource;
    private boolean mSeen;
    private long mScanTime;

    /** An app with no signals and no scan time. */
    public ThreatAppEntity(String packageName) {
        mPackage = packageName;
    }

    ThreatAppEntity(String packageName, boolean banned, boolean hidden, boolean unknownSource, long scanTime) {
        mPackage = packageName;
        mBanned = banned;
        mHidden = hidden;
        mUnknownSource = unknownSource;
        mScanTime = scanTime;
    }

    public static ThreatAppEntity createFromInfo(ThreatInfo info) {
        return new ThreatAppEntity(info.packageName, info.banned, info.hidden, info.unknownSource, info.scanTime);
    }

    public ThreatInfo getInfo() {
        ThreatInfo info = new ThreatInfo(mPackage, mBanned, mUnknownSource, mHidden);
        info.scanTime = mScanTime;
        return info;
    }

    public String getPackage() { return mPackage; }
    public boolean getBannedSignal() { return mBanned; }
    public boolean getHiddenSignal() { return mHidden; }
    public boolean getUnknownSourceSignal() { return mUnknownSource; }
    public boolean getSeen() { return mSeen; }
    public void setSeen(boolean seen) { mSeen = seen; }
    public long getScanTime() { return mScanTime; }

    public boolean hasSameSignals(ThreatAppEntity e) {
        return mBanned == e.mBanned && mHidden == e.mHidden && mUnknownSource == e.mUnknownSource;
    }

    /** Takes the signals, scan time and seen state of a newer scan of the same app. */
    public ThreatAppEntity importInfo(ThreatAppEntity e) {
        mBanned = e.mBanned;
        mHidden = e.mHidden;
        mUnknownSource = e.mUnknownSource;
        mScanTime = e.mScanTime;
        mSeen = e.mSeen;
        return this;
    }

    /** Stores this app in the threat table. */
    public ThreatAppEntity save() {
        ThreatAppDB.i().add(this);
        return this;
    }
}
