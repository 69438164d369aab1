/*
 * Home screen of the antivirus app: it shows the protection state, the last scan time, a
 * start-scan button and an optional footer ad. onCreate treats the hosting activity as an
 * AppController, builds the ad viewer, starts a private HandlerThread and registers for sticky
 * EventBus events. onCreateView fills the views from the settings, and onStart recomputes the
 * issue count from ThreatAppDB. When that table has entries the work runs on the background
 * thread, and every view change is posted back through mUiHandler. onDestroy unregisters from the
 * bus, releases the ad viewer and quits the thread, so mAsyncHandler is only usable between
 * onCreate and onDestroy.
 */
package com.privenex.antivirus.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.privenex.antivirus.App;
import com.privenex.antivirus.MainActivity;
import com.privenex.antivirus.R;
import com.privenex.antivirus.ad.AdHelper;
import com.privenex.antivirus.db.ThreatAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.events.OnScanResultChangedEvent;
import com.privenex.antivirus.logic.AppController;
import com.privenex.antivirus.logic.NetworkHelper;
import com.privenex.antivirus.model.ThreatInfo;
import com.privenex.antivirus.pro.ProHelper;
import com.privenex.antivirus.ui.MsgDialog;
import com.privenex.antivirus.utils.FeatureUtil;
import com.privenex.antivirus.utils.UiUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MainFragment extends Fragment {
    /**
     * Also read by the static AdClientListener for its log tag, which is why it is static.
     */
    public static String TAG = "MainFragment";

    /**
     * Created with the no-argument constructor in onCreate, so it is bound to the looper of the
     * thread running onCreate, the main thread, and every view update from background work goes
     * through it.
     */
    protected Handler mUiHandler;

    View mMainLayout;
    ImageView  mProtectionIconView;
    TextView mProtectionStateView;
    TextView mLastScannedView;
    View mHeaderLayout;
    /**
     * Written on the main thread by startBackgroundThread and stopBackgroundThread and read when
     * work is posted; both fields are null after onDestroy.
     */
    protected volatile  Handler mAsyncHandler;
    protected volatile HandlerThread mThread;
    AdsViewer mAdViewer;
    AdHelper mAdHelper;

    Context mContext;

    AppController mAppController;

    Button mStartScan;

    /**
     * Holds the fragment only through a WeakReference, so the ads client's reference to the
     * listener does not by itself keep the fragment reachable.
     */
    AdClientListener mAdClientListener;
    /**
     * Starts empty in initView and is passed to every UiUtil theme call, so the current-theme and
     * threat-state themes get the same list.
     */
    List<View> mStatsIcons;

    public MainFragment(){

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);


        mContext = getActivity();



        mUiHandler = new Handler();
        // The host activity must implement AppController, otherwise this cast throws
        // ClassCastException.
        mAppController = (AppController)getActivity();

        mAdClientListener = new AdClientListener(this);

        mAdHelper = mAppController.adHelper();
        mAdViewer = new AdsViewer(mContext, mAdHelper.client());

        if(FeatureUtil.hasAds())
            mAdHelper.client().addListener(mAdClientListener);

        // Must run before onStart, because updateStats posts to mAsyncHandler whenever the
        // database holds entries.
        startBackgroundThread();

        // A sticky registration also delivers the most recent sticky OnScanResultChangedEvent
        // right away.
        EventBus.getDefault().registerSticky(this);
    }



    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        LogHelper.log(TAG, "onCreateView");


        View rootView  = inflater.inflate(R.layout.fragment_main, container, false);


        initView(rootView);


        return rootView;
    }

    protected void initView(View rootView)
    {
        mStartScan = rootView.findViewById(R.id.start_scan);
        mMainLayout = rootView.findViewById(R.id.main_layout);
        mHeaderLayout = rootView.findViewById(R.id.header_layout);
        mProtectionStateView = rootView.findViewById(R.id.protection_state);
        mProtectionIconView = rootView.findViewById(R.id.protection_icon);
        mLastScannedView = rootView.findViewById(R.id.last_scanned);

        mStatsIcons = new ArrayList<>();
        UiUtil.applyCurrentTheme((AppCompatActivity) getActivity(), true, mMainLayout, mStatsIcons);


        mStartScan.setTextColor(UiUtil.getTintColor(mContext));


        // Cleared first so that in the danger branch only the icon changes; updateStatsTask later
        // supplies the issue text.
        mProtectionStateView.setText("");
        if(App.settings().getThreatState() == ThreatInfo.STATE_SAFE){
            if(App.settings().getProtectionEnabled())
                mProtectionStateView.setText(mContext.getResources().getString(R.string.state_protected));
            else
                mProtectionStateView.setText(mContext.getResources().getString(R.string.state_safe));

            mProtectionIconView.setImageResource(R.drawable.ic_state_protected);
        }
        else {
            mProtectionIconView.setImageResource(R.drawable.ic_state_danger);
        }



        // Zero means no scan has ever run, and then the label keeps its layout's default
        // visibility and text.
        if(App.settings().getLastScanTime() > 0) {
            mLastScannedView.setVisibility(View.VISIBLE);
            SimpleDateFormat sdf = new SimpleDateFormat();
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTimeInMillis(App.settings().getLastScanTime());

            Calendar today = GregorianCalendar.getInstance();
            today.setTimeInMillis(System.currentTimeMillis());
            // A scan on the same day of the same year prints HH:mm, and any other prints the
            // full date and time.
            if(today.get(Calendar.YEAR) != cal.get(Calendar.YEAR) || today.get(Calendar.DAY_OF_YEAR) != cal.get(Calendar.DAY_OF_YEAR))
                sdf.applyPattern("yyyy/MM/dd  HH:mm");
            else
                sdf.applyPattern("HH:mm");


            String timestamp = sdf.format(new Date(App.settings().getLastScanTime()));
            // The formatted time is substituted into the R.string.last_scanned format string.
            timestamp = mContext.getString(R.string.last_scanned, timestamp);
            mLastScannedView.setText(timestamp);
        }




        mStartScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A scan needs the network, so when offline an error dialog is shown and the
                // screen stays put.
                if(!NetworkHelper.isOnline(mContext)){
                    MsgDialog.alertError(getActivity(), mContext.getResources().getString(R.string.msg_internetUnavailable));
                    return;
                }

                ((MainActivity)getActivity()).loadFragment(ScanFragment.TAG);

            }
        });

        setupAds(rootView);

        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        ab.show();

    }


    /**
     * Called by EventBus for each OnScanResultChangedEvent, including the sticky one delivered at
     * registration; the posted runnable has an empty body.
     */
    public void onEvent(OnScanResultChangedEvent event) {
        LogHelper.log(TAG, "onEvent IgnoredListChangedEvent");
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });


    }

    /**
     * With rows present, the per-row package checks and deletes run on the background thread,
     * after a check that the fragment is still attached. With no rows, the task runs directly on
     * the calling thread (the main thread from onStart), since only the never-scanned check is
     * left.
     */
    private void updateStats(){
        int appsCount = ThreatAppDB.i().getCount();
        if(appsCount >0 ) {
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {

                    if(!isUiAvailable())
                        return;

                    updateStatsTask();
                }
            });
        } else {
            updateStatsTask();
        }
    }

    // Drops entries of uninstalled apps, counts the remaining issues and shows the highest threat state.
    private void updateStatsTask() {

        // Raised to the largest getState() among the rows that are kept, so a larger state number
        // wins; for two installed apps with states A < B, B is the one applied.
        int rateState = ThreatInfo.STATE_SAFE;
        int issuesCount = 0;
        List<ThreatAppEntity> entities = ThreatAppDB.i().getAll();
        for (ThreatAppEntity entity : entities) {


            boolean keepEntity = true, isInstalled= true;
            // Rows of uninstalled packages are deleted from the database and not counted, so each
            // installed row adds exactly one issue.
            isInstalled = PackageHelper.isPackageInstalled(mContext, entity.getPackage() );
            if(!isInstalled) {
                keepEntity = false;
                ThreatAppDB.i().delete(entity);
            }  else
                issuesCount++;

            if(keepEntity){
                ThreatInfo currentThreatInfo = entity.getInfo();
                int level = currentThreatInfo.getState();

                if(level > rateState){
                    rateState = level;
                }


            }
        }

        // A never-scanned device that has not opted out of the first scan counts as one extra
        // issue and forces STATE_DANGER; for example, an empty table and no scan give issuesCount
        // 1 and the singular "issue found" text.
        final boolean showUnScannedWarning =
                (App.settings().getLastScanTime() == 0 && !App.settings().getIgnoreFirstScan());

        // We should highlight the number of issues that should be fixed.


        int color = ContextCompat.getColor(mContext, R.color.lightTheme_alphaSecondary);
        if(showUnScannedWarning) {
            issuesCount++;
            rateState = ThreatInfo.STATE_DANGER;
        }



        // Copied into final locals so the UI runnable can capture them.
        final int finalRateState = rateState;
        final int finalIssuesCount = issuesCount;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                // Checked again because the fragment may have been detached between the post and
                // this run.
                if(!isUiAvailable())
                    return;


                if(finalIssuesCount > 0) {


                    UiUtil.applyTheme((AppCompatActivity) getActivity(), finalRateState, true, mMainLayout, mStatsIcons);
                    String formattedText = "";

                    // Exactly one issue uses the singular string, and more than one uses the
                    // plural format with the count inserted.
                    if(finalIssuesCount == 1){
                        formattedText = mContext.getResources().getString(R.string.state_issue_found);
                    } else {
                        formattedText = mContext.getResources().getString(R.string.state_issues_found, finalIssuesCount);

                    }
                    mProtectionStateView.setText(formattedText + " \u2771");
                    mProtectionStateView.setBackgroundResource(R.drawable.highlight_bg_darktheme);

                    // Tapping the highlighted state text opens the scan result screen.
                    mProtectionStateView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MainActivity) getActivity()).loadFragment(ScanResultFragment.TAG);
                        }
                    });
                    mProtectionIconView.setImageResource(R.drawable.ic_state_danger);
                    mStartScan.setTextColor(UiUtil.getTintColor(mContext));

                } else {

                    // Undoes the highlight background and click listener an earlier run may have
                    // set, then restores the text and icon chosen in initView.
                    UiUtil.applyTheme((AppCompatActivity) getActivity(), finalRateState, true, mMainLayout, mStatsIcons);
                    mStartScan.setTextColor(UiUtil.getTintColor(mContext));
                    mProtectionStateView.setBackground(null);
                    mProtectionStateView.setOnClickListener(null);
                    if(App.settings().getProtectionEnabled())
                        mProtectionStateView.setText(mContext.getResources().getString(R.string.state_protected));
                    else
                        mProtectionStateView.setText(mContext.getResources().getString(R.string.state_safe));

                    mProtectionIconView.setImageResource(R.drawable.ic_state_protected);
                }
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG, "onActivityCreated");

        ((MainActivity)getActivity()).setTitle(ProHelper.getAppTitle(mContext));

    }


    @Override
    public void onStart() {
        super.onStart();
        LogHelper.log(TAG, "onStart");


        // Runs on every start, so coming back from another fragment shows the current database
        // contents.
        updateStats();

    }


    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");

        // Ads are shown now only if the client is ready and already has ads; otherwise
        // AdClientListener.onAdsReady calls showAds later.
        if(FeatureUtil.hasAds()) {
            if (mAdHelper.client().isReady()) {
                if (mAdHelper.client().areAdsAvailable())
                    showAds();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG, "onPause");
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

        // Pairs with registerSticky in onCreate.
        EventBus.getDefault().unregister(this);

        if(mAdViewer != null)
            mAdViewer.release();

        // On API 18 and above, quitSafely lets messages already due finish, while quit drops
        // everything still pending.
        stopBackgroundThread();

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Points the viewer at this view's footer, content and shadow views and keeps it hidden until
     * an ad arrives. A viewer still showing from an earlier view is released first.
     */
    private void setupAds(View rootView){

        ViewGroup footerLayout = rootView.findViewById(R.id.footer);
        ViewGroup contentLayout = rootView.findViewById(R.id.ad_content);
        View shadow = rootView.findViewById(R.id.ad_shadow);

        if(mAdViewer.isShowing())
            mAdViewer.release();

        mAdViewer.setAdContainer(footerLayout);
        mAdViewer.setAdContent(contentLayout);
        mAdViewer.setAttachedView(shadow);
        mAdViewer.hide();
    }

    protected void showAds(){
        LogHelper.log(TAG, "showAds");

        if(!FeatureUtil.hasFooterAd())
            return;

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                if(!isUiAvailable())
                    return;


                // A null ad leaves the footer hidden.
                AdResource ad = mAdHelper.client().requestAd();
                if (ad != null) {
                    showAd(mAdViewer, ad);
                }
            }
        });
    }

    /**
     * Recycles the viewer and inflates a fresh ad layout for each ad, binds the title, icon and
     * tinted call-to-action views to it, then fills it with the ad and makes it visible.
     */
    void showAd(AdsViewer adsViewer, AdResource ad){
        if(!isUiAvailable())
            return;

        adsViewer.recycle();
        View adLayout = getActivity().getLayoutInflater().inflate(R.layout.ads_layout, null);

        TextView title = adLayout.findViewById(R.id.ad_title);
        ImageView cta = adLayout.findViewById(R.id.ad_call_to_action);
        UiUtil.tintBackground(mContext, cta);

        ImageView icon = adLayout.findViewById(R.id.ad_icon);

        adsViewer.setAdView(adLayout);
        adsViewer.setTitleView(title);
        adsViewer.setIconView(icon);

        adsViewer.setActionButton(cta);

        Drawable d;
        d = UiUtil.tintIcon(getActivity(), R.drawable.ic_getapp);
        ViewHelper.setBackground(mContext, cta, ThemeHelper.getResourceId(getActivity(), R.attr.heighlightBackground));
        cta.setImageDrawable(d);
        adsViewer.showAd(ad);
        adsViewer.show();
    }

    private void startBackgroundThread() {
        try {
            // If this fails, the exception is only logged and mAsyncHandler stays null.
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    private void stopBackgroundThread() {
        try {
            if (mThread != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mThread.quitSafely();
                } else
                    mThread.quit();
                mThread = null;
            }
            if (mAsyncHandler != null)
                mAsyncHandler = null;
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    boolean isUiAvailable(){
        Activity activity = getActivity();
        // False once the activity is gone or finishing or the fragment is detached, being removed
        // or not added; every posted runnable checks this before touching views.
        if(activity == null || activity.isFinishing() || isDetached() || isRemoving() || !isAdded())
            return false;


        return true;
    }


    /**
     * Static, so it has no implicit reference to the fragment; it reaches the fragment only
     * through outerPtr.
     */
    static class AdClientListener implements AdsClient.Listener {
        WeakReference<MainFragment>  outerPtr;

        public AdClientListener(MainFragment controller){
            outerPtr = new WeakReference<MainFragment> (controller);
        }

        @Override
        public void onClientReady() {

        }

        @Override
        public void onAdsReady(List<AdResource> ads) {
            // Null once the fragment has been garbage collected, and then the callback does
            // nothing.
            MainFragment controller = outerPtr.get();
            if(controller == null)
                return;

            LogHelper.log(TAG, "onAdsReady " + ads.size());
            // An empty list is ignored. showAds itself posts to the main thread and checks
            // availability, so the thread this callback comes from does not matter.
            if(ads.size() > 0){
                controller.showAds();
            }
        }
    }



}
