/*
 * Runs a slow background loop on its own HandlerThread that walks the user's installed apps one at
 * a time, feeds each to ScanManager, and stores threats and alerts on them. start must come first:
 * it builds the thread and scheduler, loads the app list and posts the first step three minutes
 * later; stop undoes this in reverse. Each step may block on a shared pause lock when paused or
 * when the list is empty, then scans under the object's lock, so addApp, resume and stop can wake
 * it. An app is rescanned at most once per 24 hours, and after the last app the loop sleeps until
 * the earliest app is due.
 */
package com.privenex.antivirus.logic;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.antivirus.App;
import com.privenex.antivirus.db.IgnoredAppDB;
import com.privenex.antivirus.db.ThreatAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.model.ThreatInfo;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScanRadar {
    public static String TAG = ScanRadar.class.getSimpleName();

    Context mContext = App.getContext();
    ScanManager mScanManager;
    private ThreatAlertManager mThreatAlertManager;
    Boolean mRunning;
    Boolean  mScanning;
    private List<String> mApps;
    /**
     * Index of the app last visited; set to -1 at start so the first increment lands on 0.
     */
    private int mCurrentAppIndex;
    /**
     * Guards mPaused and is what scanNextApp waits on; the only waiter is the scheduler thread, so
     * notify reaches it.
     */
    Object mPauseLock;
    private Boolean mPaused;
    /**
     * Used as postDelayed delays and against currentTimeMillis, so in milliseconds: 3 minutes
     * between scans, 24 hours before an app may be rescanned, 3 seconds after a skipped app.
     */
    private static int SCAN_PERIOD = 180000;
    private static int APP_SCAN_DELAY = 86400000;
    private static int SCAN_SKIP_PERIOD = 3000;

    protected volatile Handler mAsyncHandler;
    protected volatile Handler mScheduler;
    protected volatile HandlerThread mThread;


    public ScanRadar(ScanManager scanManager, ThreatAlertManager alertManager) {
        mScanManager = scanManager;
        mThreatAlertManager = alertManager;
        mRunning = false;
        mScanning = false;
        mApps = new ArrayList<>();
        mCurrentAppIndex = 0;
        mPaused = false;
        mPauseLock = new Object();
    }

    /**
     * startThreads must run first because startScanning posts to mScheduler, which is null until
     * then; a second call while running does nothing.
     */
    public synchronized void start(){
        if (mRunning) return ;
        startThreads();
        startScanning();
        mRunning=true;
    }

    /**
     * stopScanning runs before stopThreads because it clears mScheduler's posts and wakes a paused
     * waiter, and stopThreads then nulls mScheduler.
     */
    public synchronized void stop(){
        if (!mRunning) return ;
        mRunning=false;
        stopScanning();
        stopThreads();
    }

    /**
     * Only sets the flag: a scan under way finishes, and the next step blocks in scanNextApp until
     * resume, addApp or stop.
     */
    public void pause(){
        LogHelper.log(TAG, "pause start ");
        synchronized (mPauseLock){
            if (mPaused) return;
            mPaused=true;
        }
        LogHelper.log(TAG, "pause end ");

    }

    public void resume() {
        LogHelper.log(TAG, "resume start ");
        synchronized (mPauseLock){
            mPaused=false;
            mPauseLock.notify();
        }
        LogHelper.log(TAG, "resume  end ");

    }


    /**
     * Repeats are ignored. Waking the loop here lifts the empty-list pause set in scanNextApp and
     * also any pause() call; the new app sits at the end and is visited when the index reaches it.
     */
    public synchronized void addApp(String packageName) {
        if (!mApps.contains(packageName)) {
            mApps.add(packageName);
        }
        if (mPaused)
            resume();
    }

    /**
     * Replaces the list with the current user apps and sets the index to -1, so the first step,
     * three minutes later, scans entry 0.
     */
    private void startScanning() {
        LogHelper.log(TAG, "startScanning ");
        synchronized (mScanning) {
            if (mScanning) return;
            mScanning = true;
            mApps = SystemUtil.getUserApps(mContext);
            mCurrentAppIndex = -1;
            mScheduler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanNextApp();
                }
            }, SCAN_PERIOD);
        }
    }


    /**
     * Removing every pending post ends the loop, since each step schedules the next; a woken
     * waiter reaches scanUnpaused, sees mScanning false and returns.
     */
    private synchronized void stopScanning() {
        LogHelper.log(TAG, "stopScanning ");
        if (!mScanning) return;
        mScanning = false;
        mApps.clear();
        // clear all messages
        mScheduler.removeCallbacksAndMessages(null);

        LogHelper.log(TAG, "mPaused start ");

        synchronized (mPauseLock) {
            if (mPaused) {
                mPaused = false;
                mPauseLock.notify();
            }
        }
        LogHelper.log(TAG, "stopScanning end");
    }

    /**
     * Waits out a pause without holding the radar's lock, so that addApp and stop can still wake
     * it; the scan itself runs under the lock.
     */
    private void scanNextApp(){

        LogHelper.log(TAG, "scanNextApp ");

        boolean skipDoublePeriod = false;

        LogHelper.log(TAG, "mPaused "+mPaused);
        // Pause while there are no apps to scan

        synchronized (mPauseLock) {
            // An empty list sets the pause itself, so the loop idles here until addApp supplies a
            // package.
            if (mApps.isEmpty()) {
                mPaused = true;
            }
            while (mPaused) {
                try {
                    // wait releases mPauseLock while blocked; the loop rechecks the flag because
                    // an interrupt or spurious wakeup can return early.
                    mPauseLock.wait();
                } catch (InterruptedException e) {
                    LogHelper.logx(e);
                }
            }
        }

        scanUnpaused(skipDoublePeriod);
    }

    /**
     * The object's lock is held for the whole scan, so addApp and stop wait until the current app
     * is done.
     */
    private synchronized void scanUnpaused(boolean skipDoublePeriod){
        LogHelper.log(TAG, "mScanning "+mScanning);
        if (!mScanning) return;

        mCurrentAppIndex++;

        // Wraps to the start: with three apps, indices run 0, 1, 2, 0.
        if (mCurrentAppIndex >= mApps.size()) {
            mCurrentAppIndex = 0;
        }

        LogHelper.log(TAG, "mCurrentAppIndex "+ mCurrentAppIndex);

        String app = mApps.get(mCurrentAppIndex);
        LogHelper.log(TAG, "app "+app);

        // Scan the app with ScanManager and record the result in db

        long lastScanTime = App.settings().getAppLastScanTime(app);
        LogHelper.log(TAG, "lastScanTime "+ lastScanTime);

        // Milliseconds since the app's last recorded scan, compared with APP_SCAN_DELAY.
        long throttleTime = System.currentTimeMillis()- lastScanTime;
        if (!PackageHelper.isPackageInstalled(mContext, app) ){
            mApps.remove(app);
            // The next app has moved into this slot, so the next increment lands on it.
            mCurrentAppIndex--;
            skipDoublePeriod=true;
        }else if (throttleTime >= APP_SCAN_DELAY){

            // Do not scan app that has been added to the Ignored Apps
            if (!IgnoredAppDB.i().exists(app)) {

                // An ignored app is not scanned, yet skipDoublePeriod stays false, so it still
                // costs a full SCAN_PERIOD. A stored entity supplies the earlier ThreatInfo whose
                // flags choose ScanManager's fallbacks.
                ThreatAppEntity entity = ThreatAppDB.i().getOneByPackage(app);
                ThreatInfo oldInfo = null;
                ThreatInfo newInfo;
                if (entity != null) {
                    oldInfo = entity.getInfo();
                }
                newInfo = mScanManager.scanApp(app, oldInfo);

                // A safe result is not stored and leaves any older entity as it was.
                if (!newInfo.isSafe()) {

                    ThreatAppEntity newEntity = ThreatAppEntity.createFromInfo(newInfo);

                    // Raise the global threat state if needed
                    if (newInfo.getState() > App.settings().getThreatState()) {
                        // The global state is only raised here, never lowered.
                        App.settings().setThreatState(newInfo.getState());
                    }

                    // A first sighting is saved and alerted; a known threat is re-saved and
                    // re-alerted only when its signals changed, so a repeated verdict stays
                    // silent.
                    if (entity == null) {
                        newEntity.save();
                        mThreatAlertManager.alertThreat(newEntity);
                    } else {
                        if (!newEntity.hasSameSignals(entity)) {
                            entity = entity.importInfo(newEntity);
                            entity.save();
                            mThreatAlertManager.alertThreat(newEntity);
                        }
                    }
                }
            }
        }else {
            LogHelper.log(TAG, "throttling");
            skipDoublePeriod = true;
        }

        // Every slot but the last gets the 3-second or 3-minute delay; after the last one the loop
        // sleeps until an app comes due. With three apps, indices 0 and 1 take this branch.
        if (mCurrentAppIndex<mApps.size()-1) {
            if (skipDoublePeriod) {
                mScheduler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanNextApp();
                    }
                }, SCAN_SKIP_PERIOD);

            }else {
                mScheduler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanNextApp();
                    }
                }, SCAN_PERIOD);
            }

        }else {
            // Integer.MAX_VALUE milliseconds is about 24.8 days, and it stays the result when the
            // list is empty.
            long shortestDelay = Integer.MAX_VALUE;

            Iterator<String> it = mApps.iterator();
            while(it.hasNext()){
                String appName = it.next() ;
                long lastTime = App.settings().getAppLastScanTime(appName);
                // Time left until this app may be rescanned. Example: last scanned 20 hours ago
                // gives 86,400,000 − 72,000,000 = 14,400,000 ms, four hours.
                long delay = APP_SCAN_DELAY -(System.currentTimeMillis() - lastTime);
                if (delay<shortestDelay) {
                    shortestDelay = delay;
                }
            }

            LogHelper.log(TAG, "sleepDelay "+ shortestDelay);
            LogHelper.log(TAG, "mCurrentAppIndex "+ mCurrentAppIndex);

            // An overdue app gives a negative delay, and clamping to 0 starts the next pass at
            // once.
            if (shortestDelay <0){
                shortestDelay = 0;
            }

            // Reschedule
            mScheduler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanNextApp();
                }
            }, shortestDelay);
        }
    }

    /**
     * Both handlers share the one thread's looper, so scheduled steps and any async work run one
     * after another on it.
     */
    private void startThreads() {
        try {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
            mScheduler = new Handler(mThread.getLooper());
        } catch (Exception error) {
            LogHelper.logx(error);
        }

    }

    /**
     * quitSafely, from API 18, still delivers messages already due and drops later ones, while
     * quit drops all; nulling the fields lets a later start build fresh ones.
     */
    private void stopThreads() {
        try {
            if (mThread != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    mThread.quitSafely();
                else
                    mThread.quit();

                mThread = null;
            }

            if (mAsyncHandler != null) {
                mAsyncHandler.removeCallbacksAndMessages(null);
                mAsyncHandler = null;
            }

            if (mScheduler != null) {
                mScheduler.removeCallbacksAndMessages(null);
                mScheduler = null;
            }
        } catch (Exception error) {
            LogHelper.logx(error);
        }
    }

}
