/*
 * Stand-in for the FinestWebView library, which no registry serves: the builder keeps the calls
 * the app chains and show(url) opens the address in the device's browser.
 */
package com.thefinestartist.finestwebview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FinestWebView {

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) { mContext = context; }

        public Builder iconDefaultColorRes(int colorRes) { return this; }
        public Builder statusBarColorRes(int colorRes) { return this; }
        public Builder stringResRefresh(int stringRes) { return this; }
        public Builder stringResCopiedToClipboard(int stringRes) { return this; }
        public Builder stringResCopyLink(int stringRes) { return this; }
        public Builder showMenuShareVia(boolean show) { return this; }
        public Builder showMenuOpenWith(boolean show) { return this; }
        public Builder webViewUseWideViewPort(boolean use) { return this; }

        public void show(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
