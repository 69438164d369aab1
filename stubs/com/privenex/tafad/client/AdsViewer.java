/*
 * Stand-in for the maker's ads library (tafad): an ad service is not rebuilt here. The viewer
 * keeps the views it is given and shows or hides its container; with no ads it shows none.
 */
package com.privenex.tafad.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.tafad.ads.AdResource;

public class AdsViewer {
    private ViewGroup mContainer;

    public AdsViewer(Context context, AdsClient client) {
    }

    public void setAdContainer(ViewGroup container) { mContainer = container; }
    public void setAdContent(ViewGroup content) { }
    public void setAttachedView(View view) { }
    public void setAdView(View view) { }
    public void setTitleView(TextView view) { }
    public void setIconView(ImageView view) { }
    public void setActionButton(View view) { }
    public void showAd(AdResource ad) { }

    public void show() {
        if (mContainer != null) mContainer.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (mContainer != null) mContainer.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return mContainer != null && mContainer.getVisibility() == View.VISIBLE;
    }

    public void recycle() { }

    public void release() {
        hide();
        mContainer = null;
    }
}
