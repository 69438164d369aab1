/*
 * Backs the list of ignored apps, where each item is a package name shown as the app's label and
 * icon, and tapping a row opens the system app-info page for it. Removal starts from a row's
 * delete button or from its context-menu remove action. Both go through the holder to the
 * adapter's deleteItem, which updates the ignored and threat databases, posts
 * OnAppUnwhitelistedEvent and drops the row. Holders keep only a weak reference to the adapter,
 * and the rows shown are whatever list setData last received.
 */
package com.privenex.antivirus.main;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privenex.antivirus.App;
import com.privenex.antivirus.R;
import com.privenex.antivirus.db.IgnoredAppDB;
import com.privenex.antivirus.db.ThreatAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.events.OnAppUnwhitelistedEvent;
import com.privenex.antivirus.utils.UiUtil;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class IgnoreListAdapter extends RecyclerView.Adapter<IgnoreListAdapter.RecyclerViewHolder>{
    public static String TAG = IgnoreListAdapter.class.getSimpleName();

    /**
     * Package names in display order. setData replaces this list whole and deleteItem shrinks it
     * in place, so it must be a mutable list.
     */
    private List<String> mData;

    private Context mContext;
    //---------------------------------------------------------------------------------------------
    public IgnoreListAdapter(Activity activity) {
        mContext = UiUtil.getAppThemedContext(App.getLocalizedContext());

        mData = new ArrayList<>();
    }

    //---------------------------------------------------------------------------------------------
    public List<String> getData() {
        return mData;
    }
    //---------------------------------------------------------------------------------------------
    public void setData(List<String> data) {
        // Keeps the caller's list object itself, so later removals in deleteItem change that same
        // list; the full refresh redraws every row.
        mData = data;
        notifyDataSetChanged();
    }
    //---------------------------------------------------------------------------------------------
    public String getItem(int pos){
        // Out-of-range positions, including RecyclerView.NO_POSITION (-1) from a holder that is no
        // longer bound, yield null instead of throwing.
        if(pos >= 0 && pos < getData().size()){
            return getData().get(pos);
        }
        return  null;
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(mContext).inflate(R.layout.row_ignored_app, parent, false);
        return new RecyclerViewHolder(row, this);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        final  String entry=  getData().get(position);

        // Label and icon are looked up from the package name at every bind, not cached.
        holder.appName.setText(PackageHelper.getAppLabel(mContext, entry));
        holder.appIcon.setImageDrawable(PackageHelper.getAppIcon(mContext, entry));

        UiUtil.tintIcon(mContext, R.drawable.ic_app_info);

        int backgroundResId = ThemeHelper.getResourceId(mContext, android.R.attr.selectableItemBackground);
        // Replaces the row click listener that the holder installed, so a tap opens the system
        // app-info page for this row's package.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.showAppInfoPage(mContext, entry);
            }
        });

    }
    //---------------------------------------------------------------------------------------------
    @Override
    public int getItemCount() {
        return getData().size();
    }
    //---------------------------------------------------------------------------------------------
    private void deleteItem (int pos){
        // A null item, e.g. from a stale position, makes the whole call a no-op: no database
        // change, no event and no list change.
        String item = getItem(pos);
        if(item != null) {
            // The ignored record goes back to the threat list only if it was scanned after the
            // app's current first install. With scan time 2000 and install time 1000 it is
            // restored; if the app was reinstalled at 3000, the old finding is dropped.
            ThreatAppEntity whitelistedItem = IgnoredAppDB.i().getOneByPackage(item);
            if(whitelistedItem != null) {
                IgnoredAppDB.i().delete(whitelistedItem);
                long appInstallTime = PackageHelper.getAppFirstInstallTime(mContext, item);
                if (whitelistedItem.getScanTime() > appInstallTime) {
                    ThreatAppDB.i().add(whitelistedItem);
                }
            }

            // Posted even when no database record was found, so listeners hear about every removal
            // from the list.
            EventBus.getDefault().post(new OnAppUnwhitelistedEvent());

            // The row is removed only after the database work. notifyDataSetChanged redraws all
            // rows rather than animating a single removal.
            getData().remove(pos);
            notifyDataSetChanged();
        }
    }
    //---------------------------------------------------------------------------------------------
    static class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        public static String TAG =   RecyclerViewHolder.class.getSimpleName();
        
        public View row;
        public ImageView appIcon, delete;
        public TextView appName ;

        private Context mContext;
        /**
         * Weak, so a holder does not keep the adapter alive; the callbacks resolve it at click
         * time.
         */
        private WeakReference<IgnoreListAdapter> mAdapterPtr;
        //-----------------------------------------------------------------------------------------
        public RecyclerViewHolder(View row, IgnoreListAdapter adapter) {
            super(row);
            mAdapterPtr = new WeakReference<>(adapter);
            // Application context, used here only to tint the delete button.
            mContext = adapter.mContext.getApplicationContext();

            int backgroundResId = ThemeHelper.getResourceId(adapter.mContext, android.R.attr.selectableItemBackground);

            row.setBackgroundResource(backgroundResId);
            row.setClickable(true);
            row.setOnCreateContextMenuListener(this);
            // This click listener is replaced in onBindViewHolder, while the context-menu listener
            // set above stays in place.
            row.setOnClickListener(this);

            this.row = row;
            appIcon = row.findViewById(R.id.app_icon);
            appName = row.findViewById(R.id.app_name);

            delete = row.findViewById(R.id.delete);

            UiUtil.tintBackground(mContext, delete);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time so it reflects any moves or removals
                    // since the row was bound.
                    mAdapterPtr.get().deleteItem(getAdapterPosition());
                }
            });
        }

        //---------------------------------------------------------------------------------------------
        @Override
        public void onClick(View view) {
        }
        //---------------------------------------------------------------------------------------------
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            IgnoreListAdapter adapter = mAdapterPtr.get();
            if(adapter == null) return;

            int pos = getAdapterPosition();

            if (adapter.mContext != null) {
                // The menu is inflated with the adapter's themed context, and every inflated item
                // gets the shared listener below.
                MenuInflater inflater = new MenuInflater(adapter.mContext);
                inflater.inflate(R.menu.context_menu_whitelist, menu);
                for (int i = 0; i < menu.size(); i += 1) {
                    MenuItem item = menu.getItem(i);
                    item.setOnMenuItemClickListener(mOnMyActionClickListener);
                }
            }
        }

        // Handles the selection of an action on the context menu.
        //---------------------------------------------------------------------------------------------
        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                IgnoreListAdapter adapter = mAdapterPtr.get();
                if(adapter == null) return false;

                int pos = getAdapterPosition();

                // Only the remove action is handled and consumed; any other id returns false so
                // the menu system keeps processing it.
                switch (item.getItemId()) {
                    case R.id.action_remove:
                        adapter.deleteItem(pos);
                        return true;
                }
                return false;
            }
        };

    }
    //---------------------------------------------------------------------------------------------
    static class holder {}
}
