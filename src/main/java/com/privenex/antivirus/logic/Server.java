/*
 * Runs the protection service as a foreground Android service that is started with an action
 * string and does its work on a private background thread. onStartCommand turns each start, or a
 * system restart with no intent, into a ProcessActionTask posted to mAsyncHandler, which
 * dispatches to activateAction, deactivateAction or recoverAction. Activation registers screen and
 * package-install receivers, joins EventBus, starts the ScanRadar and listens to settings;
 * deactivation and onDestroy undo the same steps, and mActivated records which state holds. New
 * installs arrive as OnAppInstalledEvent and are scanned on the same thread, and threats go to
 * ThreatAlertManager.
 */
package com.privenex.antivirus.logic;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import com.privenex.antivirus.App;
import com.privenex.antivirus.db.IgnoredAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.events.OnAppInstalledEvent;
import com.privenex.antivirus.model.ThreatInfo;
import com.privenex.antivirus.prefs.SettingsHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PrefsHelperAbstract;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class Server extends Service implements PrefsHelperAbstract.PrefsListener {
    public static String TAG = "Server";

    /**
     * Action and argument names are prefixed with the app's package name, computed during class
     * initialization, so App.getContext() must already return a context when this class is first
     * loaded.
     */
    public static String ARG_FROM_WIDGET = App.getContext().getPackageName() + ".arg.fromWidget";
    public static String ARG_FROM_NOTIFICATION = App.getContext().getPackageName() + ".arg.fromNotification";

    public static String ARG_APP = App.getContext().getPackageName() + ".arg.app";
    public static String ACTION_ACTIVATE = App.getContext().getPackageName() + ".action.activate";
    public static String ACTION_DEACTIVATE = App.getContext().getPackageName() + ".action.deactivate";
    public static String ACTION_RECOVER = App.getContext().getPackageName() + ".action.recover";
    public static String EXTRA_ARGS = "extraArgs";
    /**
     * Intent extra under which a caller may pass a ResultReceiver; onStartCommand reads it and
     * hands it to the action methods.
     */
    public static String KEY_RECEIVER = "dataReceiver";
    public static String KEY_RESULT = "dataResult";
    public static String KEY_ERROR = "keyError";
    public static String KEY_STATE = "dataState";
    /**
     * Starts as the service itself and is replaced by App.getLocalizedContext() on the first
     * background task or on a language change, so strings and notifications follow the chosen
     * language.
     */
    Context mContext;
    /**
     * True only between a successful activateAction and the next deactivateAction or onDestroy; it
     * keeps registration and unregistration paired and makes a repeated activateAction a no-op.
     */
    boolean mActivated;
    Notification mNotification;

    ScanManager mScanManager;
    ThreatAlertManager mThreatAlertManager;
    ScanRadar mScanRadar;

    OnAppInstalledReceiver mOnInstallAppReceiver;
    /**
     * Volatile because these may be read on threads other than the main thread that assigns them
     * in startThreads and clears them in stopThreads.
     */
    protected volatile Handler mAsyncHandler;
    protected volatile HandlerThread mThread;


    /**
     * EventBus delivers this only while the service is registered, which is between activateAction
     * and deactivateAction or onDestroy. The scan is posted to the background handler so it never
     * runs on the posting thread.
     */
    public void onEvent(OnAppInstalledEvent event){
        LogHelper.log(TAG, "AppInstalledEvent");
        String app = event.getPackage();
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the package from the ignored list first means a reinstalled app that
                // the user had ignored is judged afresh.
                IgnoredAppDB.i().delete(app);
                ThreatInfo info = mScanManager.scanApp(app, null);

                if(!info.isSafe()){
                    ThreatAppEntity threatApp = ThreatAppEntity.createFromInfo(info).save();
                    // The stored threat state only rises: with a stored state of 1 and a new
                    // finding of 2 it becomes 2, while a later finding of 1 leaves the stored 2 in
                    // place.
                    if(info.getState()> App.settings().getThreatState())
                        App.settings().setThreatState(info.getState());

                    mThreatAlertManager.alertThreat(threatApp);
                }
                // Every installed package is handed to the radar, whether or not it was found
                // safe.
                mScanRadar.addApp(app);

            }
        });

    }

    @Override
    public void onCreate() {
        LogHelper.log(TAG, "onCreate");

        mContext = this;

        // startForeground runs first so that a start through startForegroundService meets its
        // deadline. Later notify calls reuse SERVER_NOTIFICATION_ID, so they replace this
        // notification instead of adding another.
        mNotification = NotificationUtil.buildEmptyNotification(mContext);
        startForeground(NotificationUtil.SERVER_NOTIFICATION_ID, mNotification);
        super.onCreate();

        init();
    }

    private void init() {
        startThreads();
        mActivated = false;

        // Both managers receive mAsyncHandler, so startThreads must run before them; ScanRadar is
        // built last because it needs both managers.
        mScanManager = new ScanManager(mAsyncHandler);
        mThreatAlertManager = new ThreatAlertManager(mContext, mAsyncHandler);


        mScanRadar = new ScanRadar(mScanManager, mThreatAlertManager);
    }

    @Override
    public int onStartCommand(Intent intent,  int flags, int startId){
        // Repeated on every start because ServerManager uses startForegroundService on API 26 and
        // later, which expects startForeground after each such call, even when the service already
        // exists.
        startForeground(NotificationUtil.SERVER_NOTIFICATION_ID, mNotification);

        Intent actionIntent = null;
        String action = null;
        ResultReceiver receiver = null;


        // A null intent means the service was restarted by the system
        if(intent == null) {
            LogHelper.log(TAG, "onStartCommand   intent is null");
            action = ACTION_RECOVER;
            actionIntent = new Intent(action);
        }
        else {
            LogHelper.log(TAG, "onStartCommand   action : " + intent.getAction());
            actionIntent = intent;
            action = intent.getAction();
            // The receiver extra may be absent, in which case null is passed on.
            receiver = intent.getParcelableExtra(KEY_RECEIVER);

        }

        if(action != null) {
            try {
                if(action==null)
                    throw new Exception("Action is null");

                // The action runs on the background thread, so onStartCommand returns at once and
                // actions run one after another in arrival order.
                mAsyncHandler.post(new ProcessActionTask(this, actionIntent, receiver ));

            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }

        // START_STICKY asks the system to recreate the service after its process is killed, which
        // is what produces the null-intent recover path above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();
        // A service destroyed while active, as by the system, drops what activateAction registered.
        // The stored flags stay, so the next start recovers the protection.
        if (mActivated) {
            unregisterScreenReceiver();
            mScanRadar.stop();
            unregisterReceiver(mOnInstallAppReceiver);
            EventBus.getDefault().unregister(this);
            App.settings().removePrefsListener(this);
            mActivated = false;
        }
        // Threads stop after the unregistering above, so EventBus no longer delivers events that
        // would post to a handler that is quitting.
        stopThreads();
    }

    /**
     * Holds the service weakly, so a task still queued after the service is gone does nothing
     * instead of keeping it alive.
     */
    protected static class ProcessActionTask implements Runnable {
        WeakReference<Server> outerPtr;
        Intent intent;
        ResultReceiver receiver;
        public ProcessActionTask(Server server, Intent intent, ResultReceiver receiver) {
            outerPtr = new WeakReference<>(server);
            this.intent = intent;
            this.receiver = receiver;
        }

        @Override
        public void run() {
            Server server  = outerPtr.get();
            if(server==null) return;
            // The first task to run swaps the service context for the localized one; later tasks
            // see a different object and leave it alone.
            if(server.mContext==server){
                server.mContext = App.getLocalizedContext();
            }
            server.processAction(intent, receiver);
        }
    }




    /**
     * Actions other than the three known ones are ignored, and true is returned in every case.
     */
    protected boolean processAction(Intent intent, ResultReceiver receiver) {

            if (intent.getAction().equals(ACTION_ACTIVATE)) {
                activateAction(intent, receiver);

            } else if (intent.getAction().equals(ACTION_DEACTIVATE)) {
                deactivateAction(intent, receiver);

            }else if(intent.getAction().equals(ACTION_RECOVER)){
                recoverAction(receiver);
            }
            return true;
        }

    /**
     * Acts only when not already active: with protection enabled in settings it reactivates, as
     * after a system restart; otherwise it stops the service. The result is true unless an
     * exception is thrown.
     */
    public synchronized boolean recoverAction(final ResultReceiver receiver) {
        boolean result = false;
        try {
           if(!mActivated){
               if (ServerManager.hasStartConditions() && App.settings().getProtectionEnabled()) {
                   activateAction(null, null);
               }
               else {
                   unloadAction(null, null);

               }
           }
            result = true;

        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    public synchronized boolean unloadAction(final Intent iIntent, final ResultReceiver receiver) {
        LogHelper.log(TAG, "unloadAction");
        boolean result = false;
        try {

                // stopSelf ends the started service; onDestroy then performs any remaining
                // teardown and stops the thread.
                stopSelf();
                result = true;

        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    public synchronized boolean activateAction(final Intent iIntent, final ResultReceiver receiver) {
        LogHelper.log(TAG, "activateAction");
        boolean result = false;


        try {
            // A second activate request returns true without registering anything twice.
            if(mActivated)
                return true;

            // The alert manager gets the current, possibly localized, context before the radar or
            // the install scan can raise an alert.
            mThreatAlertManager.updateContext(mContext);
            registerScreenReceiver();

            mScanRadar.start();


            mOnInstallAppReceiver = new OnAppInstalledReceiver();
            IntentFilter filter = new IntentFilter();
            // ACTION_PACKAGE_ADDED is delivered only to filters that declare the package data
            // scheme, so both lines are needed.
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            this.registerReceiver(mOnInstallAppReceiver, filter);
            EventBus.getDefault().register(this);

            // Persisting both flags lets recoverAction and ServerManager.isActivated treat
            // protection as on after a restart.
            App.settings().setProtectionEnabled(true);
            App.settings().setServerActivated(true);
            App.settings().addPrefsListener(this);
            // Replaces the empty placeholder shown by onCreate with the full notification under
            // the same ID.
            mNotification = NotificationUtil.buildNotification(mContext);

            NotificationUtil.notify(mContext, NotificationUtil.SERVER_NOTIFICATION_ID, mNotification);

            // Set last, so an exception in any earlier step leaves mActivated false and the method
            // returns false.
            mActivated = true;
            result = true;

        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    public synchronized boolean deactivateAction(final Intent iIntent, final ResultReceiver receiver) {
        LogHelper.log(TAG, "deactivateAction");
        boolean result = false;


        try {
            if(mActivated) {
                unregisterScreenReceiver();

                mScanRadar.stop();
                // Also removes any threat alert that is still showing.
                ThreatAlertManager.clear();

                unregisterReceiver(mOnInstallAppReceiver);
                EventBus.getDefault().unregister(this);

                App.settings().setServerActivated(false);
                App.settings().setProtectionEnabled(false);
                App.settings().removePrefsListener(this);
                mActivated = false;
            }
            // Runs whether or not the service was active, so a deactivate request always ends with
            // stopSelf.
            unloadAction(null, null);
            result = true;

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return result;

    }



    BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent==null || intent.getAction()==null){
                return;
            }

            processScreenIntent(intent.getAction());
        }
    };

    void processScreenIntent(String action) {
        LogHelper.log(TAG, "processScreenIntent  " + action);

        // Screen broadcasts that arrive while inactive are dropped.
        if(!mActivated)
            return;

        // SCREEN_OFF pauses the radar; both SCREEN_ON and USER_PRESENT resume it.
        if  (action.equals(Intent.ACTION_SCREEN_OFF)) {
            mScanRadar.pause();
        }
        else {
            mScanRadar.resume();
        }
    }

    void registerScreenReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        registerReceiver(mScreenReceiver, filter);
    }
    void unregisterScreenReceiver(){
        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is caught and only logged.
            unregisterReceiver(mScreenReceiver);
        }catch (Exception e){
            LogHelper.log(TAG, "");
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    protected void sendResult(ResultReceiver receiver, int code, boolean result) {
        sendResult(receiver, code, result, 0);
    }
    /**
     * Packs the outcome and error code into a Bundle for the caller's ResultReceiver, which must
     * not be null; the shorter overload sends error 0.
     */
    protected void sendResult(ResultReceiver receiver, int code, boolean result, int error) {
        Bundle dataResult = new Bundle();
        dataResult.putBoolean(KEY_RESULT, result);
        dataResult.putInt(KEY_ERROR, error);
        receiver.send(code, dataResult);
    }

    private void startThreads() {
        try {
            // One dedicated looper thread serializes all actions and install scans.
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    private void stopThreads() {

        try {
            if (mThread != null) {

                // On API 18 and later quitSafely lets messages that are already due finish; older
                // releases only have quit, which drops the pending queue.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mThread.quitSafely();
                } else {
                    mThread.quit();
                }
                mThread = null;
            }

            if (mAsyncHandler != null) {
                mAsyncHandler = null;
            }

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    @Override
    public void onPrefChanged(String key) {
        // Only a language change matters here: the context, the alert manager and the service
        // notification are all rebuilt so they show the new language.
        if (key.equals(SettingsHelper.KEY_PREF_LANGUAGE)) {
            mContext = App.getLocalizedContext();
            mThreatAlertManager.updateContext(mContext);
            mNotification = NotificationUtil.buildNotification(mContext);
            NotificationUtil.notify(mContext, NotificationUtil.SERVER_NOTIFICATION_ID, mNotification);
        }
    }

    protected Context getContext(){
        return mContext;
    }
}
