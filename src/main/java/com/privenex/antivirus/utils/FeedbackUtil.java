/*
 * Gives a short haptic pulse and swallows any failure after logging it.
 */
package com.privenex.antivirus.utils;

import android.content.Context;
import android.os.Vibrator;

import com.privenex.taflib.helpers.LogHelper;

public class FeedbackUtil {

    public static void vibrate(Context activity){
        try{
            // If the service lookup returns null, the resulting exception is caught and logged, so
            // no vibration happens and nothing propagates to the caller.
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 25 ms.
            vibrator.vibrate(25L);
        }catch (Exception e){
            LogHelper.logx(e);
        }

    }
}
