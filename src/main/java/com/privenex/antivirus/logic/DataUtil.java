/*
 * Formats the moment held in a Calendar as a date or a time string. It uses the device's locale
 * and user settings taken from the given Context.
 */
package com.privenex.antivirus.logic;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DataUtil {

    public static String getReadableDateFromCalendar(Context context, Calendar calendar) {
        Date date = calendar.getTime();
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        return dateFormat.format(date);
    }

    /**
     * getTimeFormat follows the user's 12/24-hour preference, so the same Calendar can print as
     * "3:05 PM" or "15:05".
     */
    public static String getReadableTimeFromCalendar(Context context, Calendar calendar) {
        Date date = calendar.getTime();
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        return timeFormat.format(date);
    }

}
