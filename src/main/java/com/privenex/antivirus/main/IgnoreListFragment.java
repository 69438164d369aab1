/*
 * Shows the apps the user has chosen to ignore and lets the user add more. Work runs on a private
 * HandlerThread that lives from onCreate to onDestroy: loadApps reads IgnoredAppDB there, deletes
 * records of uninstalled packages and hands the rest to the UI handler for the adapter. The add
 * button opens a multi-select dialog fed by InstalledAppsFactory, and ItemSelectionListenerImp
 * stores the picks in the background and posts OnScanResultChangedEvent. This fragment receives
 * that event between onStart and onStop and reloads. Helpers hold the fragment weakly and stop
 * once it is no longer added.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privenex.antivirus.R;
import com.privenex.antivirus.db.IgnoredAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.events.OnScanResultChangedEvent;
import com.privenex.antivirus.logic.SystemUtil;
import com.privenex.antivirus.ui.listDialog.DefaultListDialog;
import com.privenex.antivirus.ui.listDialog.Entry;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IgnoreListFragment extends Fragment {

    public static String TAG = IgnoreListFragment.class.getSimpleName();

    /**
     * Orders dialog entries by title with a Collator for the default locale, so sorting follows
     * that language's rules instead of raw character codes.
     */
    protected static final Comparator<Entry> ALPHA_COMPARATOR =
            new Comparator<Entry>() {
                private final Collator sCollator = Collator.getInstance();
                @Override
                public int compare(Entry one, Entry another) {
                    return sCollator.compare(one.getTitle(), another.getTitle());
                }
            };

    /**
     * Volatile, so the values written in startBackgroundThread and stopBackgroundThread are
     * visible to whichever thread reads them next; both are null after onDestroy.
     */
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there. It is used to
     * return to the UI from the background thread and from event delivery.
     */
    protected Handler mUiHandler;
    Context mContext;

    protected ItemSelectionListenerImp mItemSelectionListener;
    protected DefaultListDialog mInstalledAppsDialog;
    protected InstalledAppsFactory mInstalledAppsFactory ;
    protected RecyclerView mAppsListView ;
    protected IgnoreListAdapter mAppsAdapter;
    View mAppsProgress;

    //---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // mContext must be set before the two helpers below are built, because their constructors
        // copy outer.mContext.
        mContext = getActivity();
        mUiHandler = new Handler();

        // The thread must exist before loadApps or any dialog callback posts to mAsyncHandler.
        startBackgroundThread();
        mInstalledAppsFactory = new InstalledAppsFactory(this);
        mItemSelectionListener = new ItemSelectionListenerImp(this);

    }

    //---------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_whitelist, container, false);
        initView(v);

        return v;
    }
    //---------------------------------------------------------------------------------------------

    protected void initView(View v) {
        mAppsProgress = v.findViewById(R.id.apps_progress);

        FloatingActionButton addButton = v.findViewById(R.id.add);

        mAppsListView = v.findViewById(R.id.apps_list);
        mAppsAdapter = new IgnoreListAdapter(getActivity());
        mAppsListView.setAdapter(mAppsAdapter);
        // Tells RecyclerView that changes to the adapter's content do not change the size of the
        // list view itself.
        mAppsListView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);
         mAppsListView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);

         mAppsListView.addItemDecoration(itemDecoration);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectApp();
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    public void onEvent(OnScanResultChangedEvent event) {
        // EventBus runs onEvent on the thread that posted the event, which for this fragment's own
        // posts is the background thread. loadApps touches views, so it is posted to the UI
        // handler.
        LogHelper.log(TAG, "onEvent AppWhitelistedEvent");
        mUiHandler.post(new Runnable() {
            public void run() {
                loadApps();
            }
        });
    }
    //---------------------------------------------------------------------------------------------
    private void loadApps() {
        // The spinner shows until the background result is delivered. mAppsProgress must already
        // exist, so loadApps is only valid after onCreateView.
        mAppsProgress.setVisibility(View.VISIBLE);

        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread. Packages no longer installed are deleted from the
                // ignored table as a side effect, so the list shows only installed apps.
                List<ThreatAppEntity> whitelist = IgnoredAppDB.i().getAll();
                final List<String> installedWhitelist = new ArrayList<>();

                for(ThreatAppEntity whitelistedApp:whitelist){
                    if(!PackageHelper.isPackageInstalled(mContext, whitelistedApp.getPackage())){
                        IgnoredAppDB.i().delete(whitelistedApp);
                        continue;
                    }
                    installedWhitelist.add(whitelistedApp.getPackage());
                }

                // Adapter and view updates go back to the main thread, and the adapter keeps this
                // new list object as its data.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAppsAdapter.setData(installedWhitelist);
                        mAppsProgress.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The host must be an AppCompatActivity with a support action bar, since setting the title
        // casts and dereferences it without checks.
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG, "onActivityCreated");
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.ignoreList));
        // First load, on the handler created in onCreate.
        loadApps();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only until onStop, so change events posted while the fragment is
        // stopped trigger no reload.
        EventBus.getDefault().register(this);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG, "onPause");
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();
        LogHelper.log(TAG, "onStop");

        EventBus.getDefault().unregister(this);
        // Hides the spinner in case a load is still pending when the fragment stops.
        mAppsProgress.setVisibility(View.GONE);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");
        // The thread from onCreate lives until here, so a reload posted just before onStop still
        // finds its handler.
        stopBackgroundThread();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        // clear() above drops items added by the activity or by other fragments, so only this
        // fragment's menu is shown.
        inflater.inflate(R.menu.menu_ignorelist, menu);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_remove:
                // Not implemented here
                 return true;
            default:
                break;
        }

        // Unhandled ids fall through to the default Fragment handling, which returns false.
        return super.onOptionsItemSelected(item);
    }
    //---------------------------------------------------------------------------------------------
    protected void selectApp() {
        // A new dialog is built on every tap, themed from the customDynamicDialog attribute and
        // wired to the shared selection listener.
        int themeId = ThemeHelper.getResourceId(getActivity(), R.attr.customDynamicDialog);

        final String title = mContext.getResources().getString(R.string.uiApps_dialogTitle);

        mInstalledAppsDialog = new DefaultListDialog( title, mInstalledAppsFactory);
        mInstalledAppsDialog.setTheme(themeId);
        mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        mInstalledAppsDialog.setSelectionMode(DefaultListDialog.SELECTION_MODE_MULTIPLE);
        FragmentManager fm = getFragmentManager();

        // Any one of the conditions checked in isUiAvailable stops the dialog from being shown.
        if (isUiAvailable()) {
            mInstalledAppsDialog.show(fm, null);
        }
    }
    //---------------------------------------------------------------------------------------------
    protected boolean addApp(String pack) {

        // A null package is skipped, and the result is true either way. ItemSelectionListenerImp
        // calls this on the background thread.
        if(pack != null) {

            ThreatAppEntity app = new ThreatAppEntity(pack);
            IgnoredAppDB.i().add(app);
        }
        return true;
    }

    //---------------------------------------------------------------------------------------------
    static class InstalledAppsFactory implements DefaultListDialog.EntryFactory {
        Context mContext;
        WeakReference<IgnoreListFragment> mOuterPtr;

        //-----------------------------------------------------------------------------------------
        public InstalledAppsFactory(IgnoreListFragment outer) {
            mContext = outer.mContext;
            mOuterPtr =  new  WeakReference<IgnoreListFragment>(outer);
        }
        //-----------------------------------------------------------------------------------------
        @Override
        public  Drawable buildIcon(Entry entry){
            Context context;
            IgnoreListFragment outer = mOuterPtr.get();
            // Returns null once the fragment is gone or not added, so the dialog gets no icon
            // rather than one loaded through a stale context.
            if(outer == null || !outer.isAdded())return  null;

            context = outer.mContext;
            String id = entry.getId();
            Drawable icon = PackageHelper.getAppIcon(context, id);
            return  icon;
        }
        //-----------------------------------------------------------------------------------------
        @Override
        public   Drawable buildEndIcon(Entry entry){
            return null;
        }
        //-----------------------------------------------------------------------------------------
        @Override
        public List<Entry> buildEntries() {
            IgnoreListFragment outer = mOuterPtr.get();
            if(outer == null || !outer.isAdded())return  null;

            List<Entry> res = new ArrayList<Entry>();
            List<Entry> userApplications = new ArrayList<Entry>();
            List<Entry> systemApplications = new ArrayList<Entry>();

            // Packages already ignored are collected first so that they are left out of the
            // picker.
            List<ThreatAppEntity> whitelist = IgnoredAppDB.i().getAll();
            List<String> whitelistPackages = new ArrayList<>();

            for(ThreatAppEntity item:whitelist){
                whitelistPackages.add(item.getPackage());
            }


            List<String> packageNames = SystemUtil.getUserApps(mContext);
            for (int i  = 0;  i <packageNames.size(); i++){
                String packageName = packageNames.get(i);

                // A null name or one already ignored is skipped. An empty label falls back to the
                // package name, so every entry has a title to sort on.
                if(packageName == null || whitelistPackages.contains(packageName))continue;

                String label = PackageHelper.getAppLabel(mContext, packageName);
                if(label.isEmpty()) label = packageName;

                userApplications.add( new Entry(packageName, label));
            }

            // For an English default locale, labels "zoom", "Alarm" and "maps" come out as Alarm,
            // maps, zoom, since case does not decide the order.
            Collections.sort(userApplications, ALPHA_COMPARATOR);

            res.addAll(userApplications);
            return res;
        }
    }
    //---------------------------------------------------------------------------------------------
    static class  ItemSelectionListenerImp implements DefaultListDialog.ItemSelectionListener {
         Context mContext;
        WeakReference<IgnoreListFragment> mOuterPtr;

        //-----------------------------------------------------------------------------------------
        public ItemSelectionListenerImp(IgnoreListFragment outer) {
            mContext = outer.mContext;
            mOuterPtr =  new  WeakReference<IgnoreListFragment>(outer);
        }

        //-----------------------------------------------------------------------------------------
        public void onItemSelected(Entry item) {
            final String pack = item.getId();

            LogHelper.log("onItemSelected " + pack);
            final IgnoreListFragment outer = mOuterPtr.get();
            // Picks that arrive after the fragment is gone or not added are dropped.
            if(outer == null || !outer.isAdded())return;

            // The database write and the event both run on the background thread; the event then
            // makes the fragment reload through onEvent.
            outer.mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    outer.addApp(pack);
                    // The event is posted only for a real package, matching the null check in
                    // addApp.
                    if(pack != null) {
                        EventBus.getDefault().post(new OnScanResultChangedEvent());
                    }
                }
            });
        }
        //-----------------------------------------------------------------------------------------
        public void onItemsSelected(final List<Entry> items) {
            LogHelper.log("onItemsSelected ");
            final IgnoreListFragment outer = mOuterPtr.get();
            if(outer == null || !outer.isAdded())return;

            outer.mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(Entry item:items){
                        String pack = item.getId();
                        outer.addApp(pack);
                    }
                    // Posted once after the whole batch, even for an empty selection, so the list
                    // reloads a single time.
                    EventBus.getDefault().post(new OnScanResultChangedEvent());

                }
            });
        }
    }
    //---------------------------------------------------------------------------------------------
    private void startBackgroundThread() {
        try {
            // The thread is started before its looper is requested, and getLooper waits until the
            // thread has prepared its loop. If this fails, the error is logged and mAsyncHandler
            // stays unset.
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        }
        catch(Exception e){ LogHelper.logx(e);}
    }
    //---------------------------------------------------------------------------------------------
    private void stopBackgroundThread() {
        try {
            if (mThread != null) {
                // quitSafely, available from API 18, lets messages that are already due run before
                // the loop ends; older systems use quit, which drops pending messages.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mThread.quitSafely();
                } else {
                    mThread.quit();
                }
                mThread = null;
            }
            if (mAsyncHandler != null) {
                mAsyncHandler = null;
            }
        }
        catch(Exception e){LogHelper.logx(e);}
    }
    //---------------------------------------------------------------------------------------------
    boolean isUiAvailable(){
        // Used before showing the dialog: each of these conditions means there is no live,
        // attached host to show it in.
        Activity activity = getActivity();
        if(activity == null || activity.isFinishing() || isDetached() || isRemoving() || !isAdded())
            return false;
        return true;
    }

}
