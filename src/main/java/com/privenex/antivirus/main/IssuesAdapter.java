/*
 * Feeds a RecyclerView from a list of issue entries. Entries at the AD level get an ad row, which
 * an AdsViewer fills. Every other entry gets an issue row, styled by its level, whose resolve and
 * ignore buttons remove that entry from the list. The activity is held weakly, and binding and
 * posted refreshes stop once it is gone. Every AdsViewer made while binding is kept until the
 * adapter is detached, and is released then.
 */
package com.privenex.antivirus.main;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privenex.antivirus.R;
import com.privenex.antivirus.logic.AppController;
import com.privenex.antivirus.model.AdEntry;
import com.privenex.antivirus.model.IssueEntry;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class IssuesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static String TAG = "IssuesAdapter";

    /**
     * Held weakly so the adapter does not keep the activity alive. Binding and UI-thread refreshes
     * do nothing once it has been cleared.
     */
    private WeakReference<Activity> mActivityPtr;
    /**
     * Application context taken at construction. It is used for AdsViewer, for dp conversion and
     * by both holders, and it outlives the activity.
     */
    private Context mContext;
    /**
     * The same list object that getData returns and setData installs, so removals made by the row
     * buttons change the caller's list too.
     */
    private List<IssueEntry> mData;

    /**
     * Codes returned by getItemViewType that onCreateViewHolder switches on to choose the row
     * layout.
     */
    static int VIEW_TYPE_NORMAL = 0;
    static int VIEW_TYPE_AD = 1;

    /**
     * Each AdsViewer created in onBindViewHolder is added here and stays until
     * onDetachedFromRecyclerView releases it.
     */
    private List<AdsViewer> mAdViewers;


    public IssuesAdapter(Activity activity) {
        mActivityPtr = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mData = new ArrayList<>();
        mAdViewers = new ArrayList<>();
    }

    /**
     * notifyDataSetChanged has to run on the main thread, so this posts it through the activity
     * and can be called from any thread; if the activity is gone, nothing is refreshed.
     */
    public void notifyDataSetChangedOnUi() {
        if (mActivityPtr.get() != null) {
            mActivityPtr.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public List<IssueEntry> getData() {
        return mData;
    }

    /**
     * Returns null for any position outside the list; for example, with three entries, position 3
     * gives null.
     */
    public IssueEntry getItem(int position) {
        if(position < 0 || position >= getData().size()){
            return null;
        }

        return getData().get(position);
    }

    public IssueEntry getLastItem() {
        if(getData().size() > 0){
            return getData().get(getData().size() -1);
        }
        return null;
    }
    /**
     * pos must be a valid index, or List.remove throws IndexOutOfBoundsException. The range notify
     * rebinds the rows that moved up, so their bound positions match the list again.
     */
    public void deleteItem(int pos) {
        LogHelper.log(TAG, "deleteItem " +pos);

        mData.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, mData.size());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LogHelper.log(TAG, "onDetachedFromRecyclerView");
        super.onDetachedFromRecyclerView(recyclerView);

        // Each viewer is released before the list is cleared, so none is dropped while still
        // showing an ad.
        for(AdsViewer v : mAdViewers){
            v.release();
        }
        mAdViewers.clear();
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Nothing is bound once the activity has been collected, because styling and inflating
        // below need it.
        Activity activity = mActivityPtr.get();
        if(activity == null){
            return;
        }

        LogHelper.log(TAG, "onBindViewHolder " +position);

        // Skips a position that no longer exists, such as after the list shrank before this bind
        // ran.
        if(position < 0 || position >=  getData().size()){
            return;
        }


        final IssueEntry entry = getData().get(position);
        final IssueEntry.IssueLevel level = entry.getLevel();

        // The ad path casts the activity to AppController and the entry to AdEntry, so both must
        // hold for AD-level entries, or a ClassCastException is thrown. A new AdsViewer is made on
        // every bind of an ad row.
        if (getItemViewType(position) == VIEW_TYPE_AD) {
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            AppController controller = ((AppController)activity);

            AdsViewer adViewer = new AdsViewer(mContext, controller.adHelper().client());
            adViewer.setAdContainer(adViewHolder.adContainer);
            // The same container view is given as both the ad container and the ad content.
            adViewer.setAdContent(adViewHolder.adContainer);
            adViewer.setAdView(adViewHolder.adView);
            adViewer.setTitleView(adViewHolder.adTitle);
            adViewer.setIconView(adViewHolder.adIcon);
            adViewer.setActionButton(adViewHolder.adAction);
            adViewer.showAd(((AdEntry)entry).getAd());

            adViewer.show();
            // Returning here means ad entries never reach onViewed at the end of this method.
            mAdViewers.add(adViewer);
            return;
        }
        else if(holder instanceof IssueViewHolder) {
            final IssueViewHolder issueViewHolder = (IssueViewHolder) holder;

            // style of each level
            if(level == IssueEntry.IssueLevel.DANGER) {
                issueViewHolder.leftPanel.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.state_danger, null));
                issueViewHolder.levelIcon.setImageResource(R.drawable.ic_danger);
                issueViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.state_danger));
            }
            else if(level == IssueEntry.IssueLevel.WARNING) {
                issueViewHolder.leftPanel.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.state_warning, null));
                issueViewHolder.levelIcon.setImageResource(R.drawable.ic_warning);
                issueViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.state_warning));
            }


            // Title
            issueViewHolder.title.setText(entry.getTitle());
            // Icon
            issueViewHolder.icon.setImageDrawable(entry.getIcon());
            // description
            issueViewHolder.description.setText(entry.getDescription());
            // resolve button
            issueViewHolder.resolve.setText(entry.getResolveLabel());

            // open content section
            if (!entry.isContentClickable()) {
                // A non-clickable section loses its highlight background and the open arrow, and
                // setClickable(false) stops clicks even if an earlier binding of this recycled row
                // left a listener.
                issueViewHolder.contentSection.setClickable(false);
                issueViewHolder.contentSection.setBackground(null);
                issueViewHolder.openContent.setVisibility(View.GONE);
            } else {
                issueViewHolder.openContent.setVisibility(View.VISIBLE);

                issueViewHolder.contentSection.setClickable(true);
                issueViewHolder.contentSection.setBackgroundResource(R.drawable.highlight_bg_lighttheme);

                // The listener captures the entry rather than the position, so it acts on the
                // entry bound here even after rows shift.
                issueViewHolder.contentSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        entry.onContentClicked();
                    }
                });
            }

            // show info
            if (!entry.canShowMoreInfo()) {
                issueViewHolder.showInfo.setVisibility(View.GONE);
            } else {
                issueViewHolder.showInfo.setVisibility(View.VISIBLE);

                issueViewHolder.showInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        entry.showInfo();
                    }
                });
            }

            // resolve button
            issueViewHolder.resolve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The bound position goes stale when rows above are removed before this row
                    // is rebound, so the entry's current place is looked up. A row whose entry has
                    // left the list does nothing.
                    int position = mData.indexOf(entry);
                    if(position < 0){
                        return;
                    }
                    // The row is removed only when resolve reports success; on false, the entry
                    // and its row stay.
                    if(entry.resolve()) {
                        mData.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, mData.size());
                    }

                }
            });

            // ignore button
            issueViewHolder.ignore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // As with resolve, the entry's current index is looked up, and a row whose
                    // entry is no longer in the list is ignored.
                    int position = mData.indexOf(entry);
                    if(position < 0){
                        return;
                    }

                    // Unlike resolve, ignoring always removes the row once the entry has been
                    // told.
                    entry.ignore();
                    mData.remove(position);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, mData.size());
                }
            });

            // notes
            issueViewHolder.notesSection.removeAllViews();
            List<String> notes = entry.getNotes();
            if (notes != null && notes.size() > 0) {

                // Uses the activity's inflater so the note rows get the activity's theme.
                LayoutInflater vi = (LayoutInflater) mActivityPtr.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                // Three dp converted to pixels for the top and bottom margins; at a density of 2
                // that is 6 px each.
                int padd = DisplayHelper.dpToPx(mContext, 3);
                params.setMargins(0, padd, 0, padd);

                for (String note : notes) {
                    LinearLayout linearLayoutForInfo;

                    // Inflated with no parent, so the row's own layout params are not applied; the
                    // shared params are given in addView instead.
                    linearLayoutForInfo = (LinearLayout) vi.inflate(R.layout.inc_issue_note, null);
                    ((TextView) linearLayoutForInfo.findViewById(R.id.content)).setText(note);

                    issueViewHolder.notesSection.addView(linearLayoutForInfo, params);

                }
            }
        }


        // Reached on every bind of a non-ad entry, so onViewed can run many times for one entry as
        // it scrolls back into view.
        entry.onViewed();
    }

    /**
     * Stores the given list by reference rather than copying it, then refreshes through the UI
     * thread.
     */
    public void setData(List<IssueEntry> data){
        mData = data;
        notifyDataSetChangedOnUi();
    }
    /**
     * Only the AD level maps to the ad layout; every other level uses the issue row.
     */
    @Override
    public int getItemViewType(int position) {
        IssueEntry entry = getItem(position);

        // for ads just show the ad layout
        if (entry.getLevel() == IssueEntry.IssueLevel.AD) {
            return VIEW_TYPE_AD;
        }
        else {
            return VIEW_TYPE_NORMAL;
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The activity is used for inflation so rows take its theme.
        Activity activity = mActivityPtr.get();
        View row;

        if (viewType == VIEW_TYPE_AD) {
            row = LayoutInflater.from(activity).inflate(R.layout.row_ad, parent, false);

            return new AdViewHolder(row, this);

        } else {
            row = LayoutInflater.from(activity).inflate(R.layout.row_issue, parent, false);
            return  new IssueViewHolder(row, this);
        }
    }

    @Override
    public int getItemCount() {
        return getData().size();
    }

    /**
     * Looks up the issue row's child views once, so binding only sets their content.
     */
    static class IssueViewHolder extends RecyclerView.ViewHolder {

        public static String TAG = "IssueViewHolder";
        public View row;
        private WeakReference<IssuesAdapter> mAdapterPtr;
        private Context mContext;

        public IssueViewHolder(View row, IssuesAdapter adapter) {
            super(row);
            mAdapterPtr = new WeakReference<>(adapter);
            // Uses the adapter's application context, not the activity.
            mContext = adapter.mContext.getApplicationContext();
            this.row = row;

            icon = row.findViewById(R.id.issue_icon);
            title = row.findViewById(R.id.issue_title);
            description = row.findViewById(R.id.issue_description);
            ignore = row.findViewById(R.id.ignore);
            resolve = row.findViewById(R.id.resolve);
            showInfo = row.findViewById(R.id.show_info);
            notesSection = row.findViewById(R.id.notes_section);
            leftPanel = row.findViewById(R.id.left_panel);
            levelIcon = row.findViewById(R.id.level_icon);
            contentSection = row.findViewById(R.id.content_section);
            openContent = row.findViewById(R.id.open_content);
        }

        public ImageView icon;
        public TextView title;
        public TextView description;
        public Button ignore;
        public Button resolve;
        public ImageView showInfo;
        public LinearLayout notesSection;
        public View leftPanel;
        public ImageView levelIcon;
        public ViewGroup contentSection;
        public View openContent;
    }

    /**
     * Holds the ad row's views that onBindViewHolder hands to an AdsViewer.
     */
    static class AdViewHolder extends RecyclerView.ViewHolder {

        public static String TAG = "AdViewHolder";
        public View row;
        private WeakReference<IssuesAdapter> mAdapterPtr;
        private Context mContext;

        public ViewGroup adContainer;
        public View adView;
        public TextView adTitle;
        public ImageView adIcon;
        public Button adAction;

        public AdViewHolder(View row, IssuesAdapter adapter) {
            super(row);
            mAdapterPtr = new WeakReference<>(adapter);
            mContext = adapter.mContext.getApplicationContext();
            this.row = row;

            adContainer = row.findViewById(R.id.ad_container);
            adView = row.findViewById(R.id.ad_view);
            adTitle = row.findViewById(R.id.ad_title);
            adIcon = row.findViewById(R.id.ad_icon);
            adAction = row.findViewById(R.id.ad_call_to_action);
        }

    }
}
