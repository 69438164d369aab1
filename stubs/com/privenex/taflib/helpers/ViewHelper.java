/*
 * Stand-in for the maker's helper library (taflib), which no registry serves.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.view.View;

public class ViewHelper {

    /** Sets a drawable resource as the view's background; 0 clears it. */
    public static void setBackground(Context context, View view, int resId) {
        view.setBackgroundResource(resId);
    }
}
