/*
 * Shows the result of the latest threat scan: a header with the state text, the icon and an issue
 * count, and a list of rows for flagged apps, plus a never-scanned row and an ad row when they
 * apply. Database and package work runs on a private HandlerThread through mAsyncHandler, and
 * results are posted back to mUiHandler. Deferred steps check isUiAvailable before they touch the
 * UI. Reloads are started by EventBus events, by a change to the threat-detected preference and by
 * the ads client reporting ads. The thread is started in onCreate before the sticky EventBus
 * registration and is stopped in onDestroy.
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
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.privenex.antivirus.App;
import com.privenex.antivirus.MainActivity;
import com.privenex.antivirus.R;
import com.privenex.antivirus.ad.AdHelper;
import com.privenex.antivirus.db.ThreatAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.events.OnAppUninstalledEvent;
import com.privenex.antivirus.events.OnAppUnwhitelistedEvent;
import com.privenex.antivirus.events.OnIssueIgnoredEvent;
import com.privenex.antivirus.events.OnScanResultChangedEvent;
import com.privenex.antivirus.logic.AppController;
import com.privenex.antivirus.model.AdEntry;
import com.privenex.antivirus.model.IssueEntry;
import com.privenex.antivirus.model.NeverScannedEntry;
import com.privenex.antivirus.model.ThreatAppEntry;
import com.privenex.antivirus.model.ThreatInfo;
import com.privenex.antivirus.prefs.SettingsHelper;
import com.privenex.antivirus.pro.ProHelper;
import com.privenex.antivirus.utils.FeatureUtil;
import com.privenex.antivirus.utils.UiUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.PrefsHelperAbstract;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ScanResultFragment extends Fragment implements PrefsHelperAbstract.PrefsListener {

	public static String TAG = ScanResultFragment.class.getSimpleName();
	
	ImageView mProtectionIconView;
	TextView mResultMsgView;
	TextView mResultStateView;
	TextView mResultDescriptionView;
	AppController mAppController;
	protected RecyclerView mIssuesListView;
	
	protected IssuesAdapter mIssuesAdapter;
	AdClientListener mAdClientListener;
	AdHelper mAdHelper;
	/**
	 * Created in onCreate on the main thread, so every runnable posted here runs on the UI thread.
	 */
	protected Handler mUiHandler;
    /**
     * Set in onCreate and cleared in onDestroy; volatile so a change made on one thread is seen by
     * the others.
     */
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;
    
    /**
     * Views that UiUtil tints along with the header when the theme changes; initView adds only the
     * app bar.
     */
    List<View> mBgTintViews;
    Context mContext;
    View mHeaderLayout;
    View mMainLayout;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogHelper.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mContext = getActivity();
		mUiHandler = new Handler();
		// The host activity must implement AppController, or this cast throws ClassCastException.
		mAppController = (AppController)getActivity();
		
		mAdClientListener = new AdClientListener(this);
		mAdHelper = mAppController.adHelper();
		
		if (FeatureUtil.hasAds()){
			mAdHelper.client().addListener(mAdClientListener);
		}
		
		// Must come before registerSticky, because a sticky OnScanResultChangedEvent delivered
		// during registration posts straight to mAsyncHandler.
		startBackgroundThread();
		EventBus.getDefault().registerSticky(this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

		LogHelper.log(TAG, "onCreateView");
	    View view = inflater.inflate(R.layout.fragment_scan_result, container, false);
	    initView(view);
	    return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items left by other fragments so only this screen's menu shows.
		menu.clear();
		inflater.inflate(R.menu.menu_scan_result, menu);
	}

	protected void initView(View view) {

		mMainLayout = view.findViewById(R.id.main_layout);
		mHeaderLayout = view.findViewById(R.id.header_layout);
		mResultStateView = view.findViewById(R.id.result_state);
		mProtectionIconView = view.findViewById(R.id.protection_icon);
		mResultDescriptionView = view.findViewById(R.id.result_description);
		mResultMsgView = view.findViewById(R.id.result_msg);
		
		mIssuesListView = view.findViewById(R.id.issues_list);

		final AppBarLayout appBarLayout = view.findViewById(R.id.appbarLayout);

		mBgTintViews = new ArrayList<View>();
		mBgTintViews.add(appBarLayout);
	
		mIssuesAdapter = new IssuesAdapter(getActivity());
		mIssuesListView.setAdapter(mIssuesAdapter);
		mIssuesListView.setLayoutManager(new LinearLayoutManager(mContext));
		
		appBarLayout.setElevation(DisplayHelper.dpToPx(mContext, 5));
		
		// Fade the header out as the app bar collapses
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is zero or negative; for example an offset of -100 with a scroll
                // range of 200 gives 0.5, so the header is drawn at alpha 0.5.
                float offsetAlpha = ((float) Math.abs(verticalOffset)/ appBarLayout.getTotalScrollRange());
                mHeaderLayout.setAlpha(1 - offsetAlpha);
            }
        });

		((AppCompatActivity)getActivity()).getSupportActionBar().show();
		
		// Draws the header at once from the stored threat state, and refresh then reloads the rows
		// and redraws the header from fresh data.
		updateStats();
		refresh();
		
	}
	/**
	 * With this EventBus, onEvent methods run on the thread that posts the event, so work that
	 * touches the database is handed to mAsyncHandler.
	 */
	public void onEvent(OnAppUnwhitelistedEvent event){
		    LogHelper.log(TAG, "onEvent AppUnwhitelistedEvent");
			refresh();
	}
	public void onEvent(OnScanResultChangedEvent event){
		    LogHelper.log(TAG, "onEvent OnScanResultChangedEvent");
			
			// Only the saved threat state and the header are recomputed here; the list of rows is
			// not rebuilt.
			mAsyncHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isUiAvailable())
						return;
					updateStatsDeep();
				}
			});
			
    }
	public void onEvent(OnIssueIgnoredEvent event){
	    LogHelper.log(TAG, "onEvent OnIssueIgnoredEvent");
		refresh();
	}
	public void onEvent(OnAppUninstalledEvent event){
	    LogHelper.log(TAG, "onEvent AppUninstalledEvent");
		refresh();
	}

	/**
	 * The job from loadIssues is queued first on the same looper, so the threat state it saves is
	 * stored before the job below posts updateStats.
	 */
	void refresh() {
		loadIssues();

		mAsyncHandler.post(new Runnable() {
			@Override
			public void run() {
				mUiHandler.post(new Runnable(){
					@Override
					public void run() {
						if (!isUiAvailable())
							return;
						updateStats();
					}

				});
			}
		});
	}

	private void loadIssues(){
		mAsyncHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isUiAvailable())
					return;

				// Reading and pruning the database here keeps that work off the main thread.
				List<ThreatAppEntity> issuesList = ThreatAppDB.i().getAll();

				final List<IssueEntry> filteredEntries = new ArrayList<IssueEntry>();

				// The loop keeps the largest state value seen, so the first row with a higher
				// state raises the overall level.
				int threatState = ThreatInfo.STATE_SAFE;
				// The device counts as never scanned only when no scan time is stored and the user
				// has not chosen to ignore the first scan.
				boolean neverScanned = App.settings().getLastScanTime() == 0
						                && !App.settings().getIgnoreFirstScan();
				if (neverScanned){
					filteredEntries.add(new NeverScannedEntry(mContext));
				}

				for (ThreatAppEntity e : issuesList) {
					// Clean any data if app is removed
					if (!PackageHelper.isPackageInstalled(mContext, e.getPackage())) {
						ThreatAppDB.i().delete(e);
						continue;
					}

					int state = e.getInfo().getState();
					if (state > threatState)
						threatState = state;
					filteredEntries.add(new ThreatAppEntry(mContext, e));
				}

				// An ad row, if one is available, always goes after all issue rows; showAds relies
				// on this when it checks the last item.
				if (mAppController.adHelper().client().areAdsAvailable()) {
					AdResource resource = mAppController.adHelper().client().requestAd();
					if (resource != null)
						filteredEntries.add(new AdEntry(mContext, resource));
				}

				// Saved so that updateStats, which reads only the settings, shows the level
				// computed here.
				App.settings().setThreatState(threatState);
				// The list is handed over on the UI thread, so it never changes under a layout
				// pass that is binding rows.
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						mIssuesAdapter.setData(filteredEntries);
					}
				});

			}
		});
	}

	/**
	 * Must run on the background thread: it repeats the pruning and the highest-state scan of
	 * loadIssues without building rows, then redraws the header on the UI thread.
	 */
	private void updateStatsDeep(){
			List<ThreatAppEntity> issuesList = ThreatAppDB.i().getAll();

			int threatState  = ThreatInfo.STATE_SAFE;

			for (ThreatAppEntity e: issuesList){
				// Clean any data if app is removed
				if (!PackageHelper.isPackageInstalled(mContext, e.getPackage())){
					ThreatAppDB.i().delete(e);
					continue;
				}
				int state = e.getInfo().getState();
				if(state > threatState)
					threatState = state;
			}

			App.settings().setThreatState(threatState);

			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					updateStats();
				}
			});
	}

	private void updateStats(){

		// Counts every stored row, including rows for apps that a pending background job has not
		// pruned yet.
		int threatCount = ThreatAppDB.i().getAll().size();
		int threatState = App.settings().getThreatState();
		boolean neverScanned = App.settings().getLastScanTime() == 0
											&& !App.settings().getIgnoreFirstScan();

		// A missing first scan counts as one more issue and forces the danger state; with no
		// stored rows the count becomes 1, so the singular issue-found string is shown.
		if (neverScanned){
			threatCount ++;
			threatState = ThreatInfo.STATE_DANGER;
		}

		LogHelper.log(TAG, "updateStats  issuesCount " + threatCount);
		LogHelper.log(TAG, "updateStats  neverScanned " + neverScanned);

		if (threatCount > 0){
			// With 3 issues the plural string is formatted with the count 3.
			String issuesFoundMsg = (threatCount==1) ? mContext.getResources().getString(R.string.state_issue_found) :
																					 mContext.getResources().getString(R.string.state_issues_found, threatCount);
			UiUtil.applyTheme((AppCompatActivity)getActivity(), threatState,  false, mHeaderLayout, mBgTintViews);

			mResultStateView.setText(mContext.getResources().getString(R.string.state_warning));
			mResultDescriptionView.setText(issuesFoundMsg);
			mProtectionIconView.setImageResource(R.drawable.ic_state_danger);
			mResultMsgView.setVisibility(View.GONE);
		}
		else {
			UiUtil.applyOkTheme((AppCompatActivity)getActivity(),  false, mHeaderLayout, mBgTintViews);
			mResultStateView.setText(mContext.getResources().getString(R.string.state_safe));
			mResultDescriptionView.setText(mContext.getResources().getString(R.string.state_no_issues));
			mProtectionIconView.setImageResource(R.drawable.ic_state_protected);
			mResultMsgView.setVisibility(View.VISIBLE);
			String youAreSafeMsg = mContext.getResources().getString(R.string.msg_device_safe);
			mResultMsgView.setText(youAreSafeMsg);
		}

	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LogHelper.log(TAG, "onActivityCreated");
		((MainActivity) getActivity()).setTitle(ProHelper.getAppTitle(mContext));
	}

	@Override public void onStart() {
	     super.onStart();
	     LogHelper.log(TAG, "onStart");
	     // Registered in onStart and removed in onStop, so preference changes refresh the list
	     // only while the fragment is started.
	     App.settings().addPrefsListener(this);
	}


	@Override
	public void onResume() {
		super.onResume();
		LogHelper.log(TAG, "onResume");

		// Ads are shown only when the feature is on, the client is ready and it has ads.
		if (FeatureUtil.hasAds() && mAdHelper.client().isReady()){
			if (mAdHelper.client().areAdsAvailable())
				showAds();
		}
		
	}
	@Override
	public void onPause() {
		super.onPause();
		LogHelper.log(TAG, "onPause");
		
	}
	
	@Override public void onDestroyView() {
		super.onDestroyView();
		// Detaching the adapter lets the RecyclerView be released without the adapter keeping it
		// attached.
		mIssuesListView.setAdapter(null);
	}
	@Override
	public void onStop(){
		super.onStop();
		LogHelper.log(TAG, "onStop");
		App.settings().removePrefsListener(this);
	}
	@Override public void onDestroy() {
		super.onDestroy();
		LogHelper.log(TAG, "onDestroy");
		// Unregistering before the thread stops keeps new events from posting to a handler that is
		// being shut down.
		EventBus.getDefault().unregister(this);
		stopBackgroundThread();
	}
	@Override 
	public void onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	}
    @Override
    public void onPrefChanged(String prefName) {

        // Changes to any other preference are ignored.
        if (prefName.equals(SettingsHelper.KEY_PREF_THREAT_DETECTED_SIGNAL)) {
            refresh();
		}
    }

    /**
     * Runs on the UI thread and appends at most one ad row: if the last row is already an AdEntry
     * it returns, so repeated ad-ready callbacks do not stack ads.
     */
    protected void showAds(){
		LogHelper.log(TAG, "showAds");
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isUiAvailable()) {
					return;
				}

				if (mIssuesAdapter.getItemCount() > 0 ){
					IssueEntry lastItem = mIssuesAdapter.getLastItem();
					if (lastItem != null && lastItem instanceof AdEntry)
						return;
				}
						
				AdResource resource = mAdHelper.client().requestAd();
				if (resource != null) {
					// Changes the adapter's list in place and then notifies the adapter, rather
					// than handing it a new list.
					mIssuesAdapter.getData().add(new AdEntry(mContext, resource));
					mIssuesAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * Recycles the viewer first so it drops its old view, then wires it to a newly inflated ad
	 * layout and shows the given resource.
	 */
	void showAd(AdsViewer viewer, AdResource resource){

		if (!isUiAvailable())
			return;
		
		viewer.recycle();
		View adView =  getActivity().getLayoutInflater().inflate(R.layout.ads_layout, null);
		TextView title = adView.findViewById(R.id.ad_title);
		ImageView iconImageView = adView.findViewById(R.id.ad_icon);
		ImageView action = adView.findViewById(R.id.ad_call_to_action);

		viewer.setAdView(adView);
		viewer.setTitleView(title);
		viewer.setIconView(iconImageView);
		viewer.setActionButton(action);

		Drawable icon = UiUtil.tintIcon(getActivity(), R.drawable.ic_getapp);
		// The background comes from the current theme's highlight attribute, so it follows the
		// active theme.
		ViewHelper.setBackground(mContext, action,  ThemeHelper.getResourceId(getActivity(), R.attr.heighlightBackground));
		action.setImageDrawable(icon);

		viewer.showAd(resource);
		viewer.show();
	}

	/**
	 * Holds the fragment only through a WeakReference, so the ads client that keeps this listener
	 * does not keep the fragment reachable; callbacks after collection do nothing.
	 */
	static class AdClientListener implements AdsClient.Listener {
		WeakReference<ScanResultFragment> outerPtr;

		public AdClientListener(ScanResultFragment outer) {
			outerPtr = new WeakReference<>(outer);
		}

		@Override
		public void onAdsReady(List<AdResource> list) {
			ScanResultFragment outer = outerPtr.get();
			if(outer == null)
				return;
			LogHelper.log(TAG, "onAdsReady " + list.size());
			// An empty ad list triggers nothing.
			if (list.size() > 0)
				outer.showAds();
		}
		@Override
		public void onClientReady() {

		}

	}


    private void startBackgroundThread() {
    	try {
        mThread = new HandlerThread("");
        mThread.start();
        // Binding the handler to the thread's looper makes posted jobs run one at a time on that
        // thread, in the order they were posted.
        mAsyncHandler = new Handler(mThread.getLooper());
    	} catch (Exception e){
    		LogHelper.logx(e);
    	}
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    private void stopBackgroundThread() {
    	
    	try {
    		if (mThread != null){
    			// On API 18 and higher quitSafely still runs messages that are already due and
    			// drops only future ones, whereas quit drops everything still pending.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    				mThread.quitSafely();
    			else mThread.quit();
	    		mThread = null;
    		}
    		
	        if (mAsyncHandler != null){
	        	mAsyncHandler = null;
	        }
    		
    	}catch (Exception e){
    		LogHelper.logx(e);
    	}
    }

	/**
	 * Returns false once the fragment is detached, being removed or not added, or its activity is
	 * gone or finishing; deferred jobs call it before touching views.
	 */
	boolean isUiAvailable(){
		Activity activity =  getActivity();
		if (activity == null || activity.isFinishing() || isDetached() || isRemoving() || !isAdded())
			return false;
		return true;
	}
}
