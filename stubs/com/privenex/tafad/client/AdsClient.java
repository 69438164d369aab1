/*
 * Stand-in for the maker's ads library (tafad): an ad service is not rebuilt here. This client
 * is never ready and serves no ads.
 */
package com.privenex.tafad.client;

import android.content.Context;

import com.privenex.tafad.ads.AdResource;

import java.util.List;

public class AdsClient {

    public interface Listener {
        void onClientReady();
        void onAdsReady(List<AdResource> ads);
    }

    public AdsClient(Context context) {
    }

    /** No ads ever arrive, so listeners are never called. */
    public void addListener(Listener listener) {
    }

    public boolean isReady() {
        return false;
    }

    public boolean areAdsAvailable() {
        return false;
    }

    public AdResource requestAd() {
        return null;
    }
}
