package com.privenex.antivirus.ad;

import android.content.Context;

import com.privenex.tafad.client.AdsClient;

/**
 * Holds the ads client that the screens share.
 */
public class AdHelper {
    private final AdsClient mClient;

    public AdHelper(Context context) {
        mClient = new AdsClient(context);
    }

    public AdsClient client() {
        return mClient;
    }
}
