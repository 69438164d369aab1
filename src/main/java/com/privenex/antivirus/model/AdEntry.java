/*
 * Issue entry for a sponsored app ad. Its title and resolve label come from string resources
 * through the weakly held context of IssueEntry, and it keeps the ad for callers to fetch.
 */
package com.privenex.antivirus.model;

import android.content.Context;

import com.privenex.antivirus.R;
import com.privenex.tafad.ads.AdResource;

public class AdEntry extends IssueEntry {
    public static String TAG = AdEntry.class.getSimpleName();


    AdResource mAd;

    public AdEntry(Context ctxt, AdResource ad) {
        super(ctxt);
        mAd = ad;
    }

    /**
     * With the AD level, getLevelColor falls through to black, because only DANGER and WARNING map
     * to colors.
     */
    public IssueLevel getLevel() {
        return IssueLevel.AD;
    }


    public String getTitle() {
        return getContext().getResources().getString(R.string.sponsored_app);
    }

    public String getResolveLabel() {
        return getContext().getResources().getString(R.string.uninstall);
    }

    public AdResource getAd(){
        return mAd;
    }

}
