/*
 * Scans the user's installed apps on a private background thread while this screen shows live
 * progress, then hands off to the result screen. onCreate starts a HandlerThread and builds a
 * ScanManager around its handler. onActivityCreated calls startScan, which posts startScanTask to
 * that thread. The task records each threat found and posts progress and the final switch to the
 * main looper. Both threads share mIsScanning under the fragment's monitor, so cancelScan (from
 * the stop button or onPause) stops the loop, drops any queued progress updates and shows the
 * result screen early.
 */
package com.privenex.antivirus.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.privenex.antivirus.App;
import com.privenex.antivirus.MainActivity;
import com.privenex.antivirus.R;
import com.privenex.antivirus.db.IgnoredAppDB;
import com.privenex.antivirus.db.ThreatAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.logic.AppController;
import com.privenex.antivirus.logic.NetworkHelper;
import com.privenex.antivirus.logic.ScanManager;
import com.privenex.antivirus.logic.SystemUtil;
import com.privenex.antivirus.model.ThreatInfo;
import com.privenex.antivirus.pro.ProHelper;
import com.privenex.antivirus.ui.MsgDialog;
import com.privenex.antivirus.utils.UiUtil;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanFragment extends Fragment
{
    public static String TAG = "ScanFragment";
    /**
     * Volatile so that writes from the main thread during setup and teardown are seen by other
     * threads.
     */
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;
    /**
     * Both handlers are created in onCreate on the main thread, so anything posted to them from
     * the scan thread runs on the UI looper.
     */
    protected Handler mUiHandler;
    protected Handler mProgressHandler;
    /**
     * After onCreate this flag is read and written only while holding the fragment's monitor,
     * either in synchronized methods or in synchronized(this) blocks.
     */
    boolean mIsScanning;
    Context mContext;
    TextView mAppNameView;
    TextView mThreatsCountView;
    ImageView mProgressIconView;
    ImageView mStopButton;
    DonutProgress mProgressView;
    View mMainLayout;
    AppController mAppController;
    ScanManager mScanManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the scan runs; onDestroy clears the flag again.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setHasOptionsMenu(true);

        mContext = getActivity();
        mUiHandler = new Handler();
        mProgressHandler = new Handler();
        mIsScanning = false;
        mAppController = ((AppController)getActivity());

        startBackgroundThread();

        // Needs mAsyncHandler, so startBackgroundThread must run first.
        mScanManager = new ScanManager(mAsyncHandler);
        if (getActivity() != null && ((AppCompatActivity)getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        initView(view);
        return view;
    }

    protected void initView(View view) {
        mProgressView = view.findViewById(R.id.progress);
        mAppNameView = view.findViewById(R.id.app_name);
        mThreatsCountView = view.findViewById(R.id.threats_count);
        mMainLayout = view.findViewById(R.id.main_layout);
        mStopButton = view.findViewById(R.id.stop);
        mProgressIconView = view.findViewById(R.id.progress_icon);
        mProgressView.setMax(100);
        mProgressView.setProgress(0);
        mProgressView.setText("0%");

        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelScan();
            }
        });

        // Starts with the default theme; the scan loop switches it only when an app comes back in
        // a non-safe state.
        UiUtil.applyDefaultTheme((AppCompatActivity)getActivity(), true, mMainLayout, null);
        mProgressView.setTextColor(ContextCompat.getColor(mContext, R.color.state_default));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG, "onActivityCreated");

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ProHelper.getAppTitle(mContext));

        // The scan starts on its own once the activity exists; startScan ignores the call if a
        // scan is already running.
        startScan();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.log(TAG, "onStart");

    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG, "onPause");
        synchronized (this) {
            // Leaving the screen cancels the scan, and cancelScan also queues the switch to the
            // result screen.
            if (mIsScanning) cancelScan();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.log(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");
        stopBackgroundThread();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }




/// end life cycle
    private synchronized void startScan()
    {
        // Being synchronized with the flag set before posting means a second call cannot queue a
        // second scan task.
        if (mIsScanning)
            return;

        mIsScanning = true;

        mAsyncHandler.post( new Runnable() {
            @Override
            public void run() {
                startScanTask();
            }
        });
    }

    /**
     * Runs on the HandlerThread's looper, so the network check and the per-app scanning stay off
     * the UI thread.
     */
    private void startScanTask() {
        boolean connected = NetworkHelper.isUrlReachable(ScanManager.CONNECTIVITY_URL, 4000, false);
        if (!connected) {
            // With no connectivity nothing is scanned; the runnable given to the dialog posts a
            // back press to the UI thread, and only if the fragment is still attached.
            MsgDialog.alertError(getActivity(), mContext.getResources().getString(R.string.msg_connectionError),
            new Runnable() {
                @Override
                public void run() {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isUiAvailable())
                                getActivity().onBackPressed();
                        }
                    });
                }
            });
            return;
        }
        // Leaving the screen during the check cancels the scan, and the earlier results stay.
        synchronized (this) {
            if (!mIsScanning) return;
        }
        // The scan time is stored only once connectivity passed and the scan was not cancelled
        // during the check.
        App.settings().setLastScanTime(System.currentTimeMillis());

        // Earlier results are keyed by package so each app's previous ThreatInfo can be handed to
        // scanApp; with duplicate packages, the last one wins.
        Map<String, ThreatAppEntity> oldMap = new HashMap<String, ThreatAppEntity>();
        List<ThreatAppEntity> oldEntities = ThreatAppDB.i().getAll();

        for (ThreatAppEntity e: oldEntities) {
            oldMap.put(e.getPackage(), e);
        }

        // The table is cleared, so afterwards it holds only threats found in this run.
        ThreatAppDB.i().deleteAll();
        List<String> apps = SystemUtil.getUserApps(mContext);

        // filter ignored apps
        List<ThreatAppEntity> ignoredEntities = IgnoredAppDB.i().getAll();
        // This app's own package is added to the ignore list so it never scans itself; remove is a
        // no-op for packages not in the list.
        ignoredEntities.add(new ThreatAppEntity(mContext.getPackageName()));
        for (ThreatAppEntity e: ignoredEntities) {
            apps.remove(e.getPackage());
        }

        int threatsCount = 0;
        final int appsCount = apps.size();
        int counter = 0;
        // Compared with each result below: any state other than safe reapplies the theme, even
        // when it matches the previous app's state.
        final int currentState = ThreatInfo.STATE_SAFE;
        for (String pkg : apps) {
            synchronized (this) {
                // Checked before each app, so a cancel takes effect at most one app later.
                if (!mIsScanning) return;
            }
            counter++;
            int delay = 200;

            ThreatInfo info = null;
            if (oldMap.containsKey(pkg)) {
                ThreatAppEntity appEntity = oldMap.get(pkg);
                info = appEntity.getInfo();
            }

            final ThreatInfo threatInfo = mScanManager.scanApp(pkg, info);
            // Pauses after each app, so the total scan time grows with the number of apps.
            LangHelper.sleep(delay);

            if (!threatInfo.isSafe()) {
                threatsCount ++;
                ThreatAppEntity appEntity = ThreatAppEntity.createFromInfo(threatInfo);
                appEntity.save();
            }

            // Final copies are needed because the anonymous Runnable cannot capture counter and
            // threatsCount, which keep changing.
            final int finalCounter = counter;
            final int finalThreatsCount = threatsCount;
            final int finalScanresult = threatInfo.getState();
            final String currentApp = pkg;

            mProgressHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (ScanFragment.this) {
                        // The update may run after a cancel; without this check a stale value
                        // would overwrite the screen being left.
                        if (!mIsScanning) return;
                    }
                    // Float division rounds down on the cast; for example, the 3rd of 8 apps gives
                    // 300 / 8 = 37.5, shown as 37%, and the last app gives 100%. With zero apps
                    // the loop never runs, so there is no division by zero.
                    int progress = (int)(finalCounter * 100f / appsCount);
                    LogHelper.log(TAG, "progress  " + progress);
                    mProgressView.setProgress(progress);
                    mProgressView.setText(progress + "%");
                    mAppNameView.setText(PackageHelper.getAppLabel(mContext, currentApp));
                    mThreatsCountView.setText( "" + finalThreatsCount);

                    if( finalScanresult != currentState ) {
                        UiUtil.applyTheme((AppCompatActivity)getActivity(), finalScanresult, true, mMainLayout, null);
                        mProgressView.setTextColor(UiUtil.getTintColor(mContext));
                    }
                }
            });
        }

        // end of scan
        mProgressHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ScanFragment.this) {
                    if (!mIsScanning) return;
                }

                showResult();
            }
        });
    }

    /**
     * The guard stops a second call from queuing showResult again. Clearing the flag stops the
     * loop and any pending posts.
     */
    private synchronized void cancelScan() {
        if (!mIsScanning)
            return;

        mIsScanning = false;
        showResult();
    }


    /**
     * Runs on the UI thread. It pops the scan screen, and also a result screen directly beneath
     * it, so only one result screen stays on the stack. Popping is skipped after the state has
     * been saved, because FragmentManager rejects back-stack changes then.
     */
    void showResult(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isUiAvailable()) {
                    Activity activity = getActivity();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    if (!fm.isStateSaved()) {
                        if (fm.getBackStackEntryCount() > 1) {
                            LogHelper.log(TAG, "previous fragment tag " +
                                    fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName());

                            if (fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName()
                                    .equals((ScanResultFragment.TAG)))
                                fm.popBackStack();
                        }
                        fm.popBackStack();
                    }

                    ((MainActivity) activity).loadFragment(ScanResultFragment.TAG);
                }
            }
        });
    }

    /**
     * If setup throws, the error is only logged and mAsyncHandler stays unset.
     */
    private void startBackgroundThread() {
        try {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    private void stopBackgroundThread(){
        try {
            if (mThread != null) {
                // quitSafely delivers messages that are already due and drops delayed ones; a task
                // that is already running continues until it returns.
                mThread.quitSafely();
                mThread = null;
            }

            if (mAsyncHandler != null ) mAsyncHandler = null;
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }


    /**
     * Used by callbacks that were posted earlier and may run after the fragment has left its
     * activity.
     */
    boolean isUiAvailable() {
        Activity activity = getActivity();
        return activity != null && !activity.isFinishing() && !isDetached()&& !isRemoving() && isAdded();
    }


}
