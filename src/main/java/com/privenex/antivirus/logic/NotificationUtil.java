/*
 * Builds and manages the app's ongoing notification. createNotificationBuilder ensures a
 * minimum-importance channel exists on Android O and later, points the tap action at MainActivity,
 * and applies the title, icon and color. The two build methods differ only in the forceOreo flag
 * passed down. The cancel and notify helpers act on the system NotificationManager by id,
 * defaulting to SERVER_NOTIFICATION_ID.
 */
package com.privenex.antivirus.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.privenex.antivirus.MainActivity;
import com.privenex.antivirus.R;
import com.privenex.taflib.helpers.LogHelper;

public class NotificationUtil
{
    public static String TAG = "NotificationUtil";

    public static final int SERVER_NOTIFICATION_ID = 100001;
    private static final String SERVER_CHANNEL_ID = "server_channel_01";  // The id of the channel.


    /**
     * Shared counter for PendingIntent request codes; the first call to getRequestCodeBase returns
     * 1001, then 1002, and so on.
     */
    public static int REQUEST_CODE_BASE = 1000;
    /**
     * Pre-increments, so each call gets a new code and separate PendingIntents are not merged by
     * FLAG_UPDATE_CURRENT.
     */
    public static int getRequestCodeBase()
    {
        return ++REQUEST_CODE_BASE;
    }

    public static Notification buildNotification( Context ctx )
    {
        NotificationCompat.Builder nb = createNotificationBuilder(ctx, true);
            return nb.build();

    }

    public static Notification buildEmptyNotification( Context ctx )
    {
        NotificationCompat.Builder nb = createNotificationBuilder(ctx, false);
            return nb.build();
    }


    public static void cancelAll( Context ctx)
    {
            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createChannel( Context ctx, String channelId,int importance)                                        {

        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
        if (channel!=null) return;

        // The user-visible name of the channel.
        CharSequence name = ctx.getResources().getString(R.string.app_name);

        // Create the notification channel.

        channel = new NotificationChannel(channelId, name, importance);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);

            mNotificationManager.createNotificationChannel(channel);

    }


    /**
     * Returns null after logging if any step throws; forceOreo only controls whether
     * setupListeners runs.
     */
    private static NotificationCompat.Builder createNotificationBuilder(final Context ctx, boolean forceOreo)
    {
        try{

            NotificationCompat.Builder builder = null;

            // Channels exist only from API 26, and a notification posted on a missing channel is
            // not shown there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(ctx,SERVER_CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);
            }

            int iconId = R.drawable.ic_notif_app_icon;
            // Before Lollipop the launcher mipmap is used instead of the notification drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                iconId = R.mipmap.ic_launcher;

            Intent resultIntent = new Intent(ctx, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers
            // the intent to it instead of stacking a new instance.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    ctx,
                    getRequestCodeBase(),
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );


                    builder = new NotificationCompat.Builder(ctx, SERVER_CHANNEL_ID)
                            .setPriority(Notification.PRIORITY_MIN)
                            .setSmallIcon(iconId)
                            .setContentIntent(resultPendingIntent)
                            .setContentTitle(ctx.getResources().getString(R.string.notification_title))
                            .setColor(ContextCompat.getColor(ctx,R.color.lightTheme_accent))
                            .setAutoCancel(false);

            if(forceOreo){
                setupListeners(ctx, builder, Server.class);
            }
            return builder;

        }catch(Exception e)
        {
            LogHelper.logx(e);
        }

        return null;

    }

    private static void setupListeners(Context ctx, NotificationCompat.Builder nb, Class svcClass  )
    {

    }



    public static void cancelNotification( Context ctx, int id )
    {
            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(id);

    }


    /**
     * Cancels only the notification posted under SERVER_NOTIFICATION_ID.
     */
    public static void cancelNotification( Context ctx )
    {
            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(SERVER_NOTIFICATION_ID);

    }

    /**
     * Posting again with the same id replaces the existing notification instead of adding a second
     * one.
     */
    public static void notify(Context ctx,int id, Notification n)
    {
            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(id, n);

    }


}
