/*
 * Danger-level issue shown when no scan has run yet. Its texts come from string resources, and its
 * icon is the scan drawable tinted with the level color. Resolving posts a StartScanEvent on the
 * default EventBus. Ignoring stores the ignore-first-scan setting and then posts
 * OnScanResultChangedEvent, so listeners can rebuild the list.
 */
package com.privenex.antivirus.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.privenex.antivirus.App;
import com.privenex.antivirus.R;
import com.privenex.antivirus.events.OnScanResultChangedEvent;
import com.privenex.antivirus.events.StartScanEvent;
import com.privenex.antivirus.utils.UiUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NeverScannedEntry extends IssueEntry {
    public static String TAG = NeverScannedEntry.class.getSimpleName();



    public NeverScannedEntry(Context ctxt) {
        super(ctxt);
    }

    public IssueLevel getLevel() {
        return IssueLevel.DANGER;
    }


    public String getTitle() {
        return getContext().getResources().getString(R.string.state_neverScanned);
    }

    public Drawable getIcon() {
        Drawable icon = ContextCompat.getDrawable(getContext(),
                R.drawable.ic_scan);
        // getLevel is DANGER here, so getLevelColor gives the state_danger color and the icon
        // matches the level.
        icon = UiUtil.tintIcon(icon, getLevelColor());
        return icon;
    }

    public String getDescription() {
        return getContext().getResources()
                .getString(R.string.state_neverScanned_description);
    }

    public String getResolveLabel() {
        return getContext().getResources().getString(R.string.scan);
    }

    public List<String> getNotes(){
        // Returns an empty list instead of the base null, so callers can iterate without a null
        // check.
        List<String> notes = new ArrayList<>();

        return notes;
    }


    public boolean resolve(){

        EventBus.getDefault().post(new StartScanEvent());
        // Returns false right after posting; the scan itself is left to whatever subscribes to
        // StartScanEvent.
        return false;
    }

    public void ignore(){
        App.settings().setIgnoreFirstScan(true);
        EventBus.getDefault().post(new OnScanResultChangedEvent());
    }

}
