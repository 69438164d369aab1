/*
 * Stand-in for the maker's helper library (taflib), which no registry serves.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DisplayHelper {

    /** The screen's size in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
