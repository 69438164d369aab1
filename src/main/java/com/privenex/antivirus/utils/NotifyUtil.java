package com.privenex.antivirus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Picks a dark or light notification style by measuring how bright the platform's status-bar item
 * background is. It draws that drawable into a bitmap and averages per-pixel HSL lightness into a
 * value from 0 to 255.
 */
public class NotifyUtil {
    public static String TAG = "NotifyUtil";

    public static boolean useDarkThemeNotification(Context context) {
        // The SDK-based default survives only if the measurement throws. Otherwise the measured
        // lightness replaces it.
        boolean ret = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        try {
            int c = getStatusBarBackgroundLightValue(context);
            // Above 125 means the background is light, so the dark-themed notification is chosen.
            ret = c > 125;
        }catch (Exception e){
            LogHelper.logx(e);
        }
        return ret;
    }

    /**
     * Renders the platform status_bar_item_background drawable at its intrinsic size and returns
     * its average lightness, from 0 to 255.
     */
    public static int getStatusBarBackgroundLightValue(Context context) {
        Drawable drawableStatusBg = context.getResources().getDrawable(
                android.R.drawable.status_bar_item_background);

        {
            // Prepare the image
            int height = Math.max(1, drawableStatusBg.getIntrinsicHeight());
            // Intrinsic sizes can be -1 or 0 for drawables without a fixed size, so both sides are
            // clamped to at least 1 to get a valid bitmap.
            int width = Math.max(1, drawableStatusBg.getIntrinsicWidth());
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            drawableStatusBg.setBounds(0, 0, width, height);
            drawableStatusBg.draw(canvas);

            // Average lightness (HSL) over all pixels
            long sum = 0;
            for (int x = 0; x < width; x += 1) {
                for (int y = 0; y < height; y += 1) {
                    int color = b.getPixel(x, y);
                    // Channels are pulled from the packed ARGB int. Alpha is ignored, so fully
                    // transparent pixels (0x00000000) count as black.
                    int r = (color >> 16) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int bb = (color) & 0xFF;

                    int max = Math.max(r, Math.max(g, bb));
                    int min = Math.min(r, Math.min(g, bb));
                    // HSL lightness is (max + min) / 2 with integer division. For RGB (200, 100,
                    // 50) that is (200 + 50) / 2 = 125.
                    sum += (max + min) / 2;
                }
            }

            // Frees the bitmap's pixel memory before the result is computed from the already
            // gathered sum.
            b.recycle();

            // Divides by the pixel count to get the mean, then clamps it to the range 0 to 255.
            long r = Math.min(255, Math.max(sum / (width * height), 0));
            return (int) r;
        }
    }


}
