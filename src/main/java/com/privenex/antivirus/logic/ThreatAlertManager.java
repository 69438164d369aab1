/*
 * Shows one high-priority alert notification that lists the labels of every unseen threat and
 * opens MainActivity's result screen when tapped. alertThreat collects the labels from the threat
 * database and builds the notification; each post reuses ALERT_NOTIFICATION_ID, so a new alert
 * replaces the last one, and clear cancels it. The context can be swapped with updateContext so
 * labels and strings follow the app language.
 */
package com.privenex.antivirus.logic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.privenex.antivirus.App;
import com.privenex.antivirus.MainActivity;
import com.privenex.antivirus.R;
import com.privenex.antivirus.db.ThreatAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class ThreatAlertManager {
    private static final String ALERT_CHANNEL_ID = "alert_channel_01";
    public static final int ALERT_NOTIFICATION_ID = 100002;
    Context mContext;
    Handler mHandler;

    public static String TAG = "ThreatAlertManager";


    public ThreatAlertManager(Context context, Handler handler) {
        mContext = context;

        // With no handler given, new Handler() binds to the looper of the calling thread.
        if(handler!=null)
            mHandler = handler;
        else
            mHandler = new Handler();
    }

    public void updateContext(Context context){
        mContext = context;
    }

    public void alertThreat(final ThreatAppEntity threat){
        LogHelper.log(TAG, "alertThreat " + threat.getPackage());

        // The detection signal goes out before the notification is built, so it is sent even if
        // showing the notification fails.
        App.settings().sendThreatDetectedSignal();


        // The list is reread from the database on each alert, so the notification names all unseen
        // threats, not only the one just passed in.
        List<ThreatAppEntity> unseenThreats = ThreatAppDB.i().getUnseenThreats();
        List<String> labels = new ArrayList<>();
        for(ThreatAppEntity unseen : unseenThreats){
            labels.add(PackageHelper.getAppLabel(mContext, unseen.getPackage()));
        }
        showNotification(labels);

    }

    public static void clear(){
        NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(ThreatAlertManager.ALERT_NOTIFICATION_ID);

    }

    private NotificationCompat.Builder showNotification(List<String> appLabels) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channel is not available for devices running  prior to Android Oreo
                NotificationUtil.createChannel(mContext, ALERT_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
            }

            String msg = "";
            // Exactly one label gives the single-threat title; any other count, including zero,
            // uses the plural string formatted with the count, so 3 labels give that string with
            // 3.
            if(appLabels.size()==1)
                msg = mContext.getString(R.string.msg_threat_found);
            else
                msg = mContext.getString(R.string.notification_new_threats, appLabels.size());


            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
            for(String str : appLabels){
                inbox.addLine(str);
            }

            Intent showResultIntent = new Intent(mContext, MainActivity.class);
            showResultIntent.setAction(MainActivity.ACTION_SHOW_RESULT);
            // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity and clears the activities
            // above it instead of stacking a new one.
            showResultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int clickId = NotificationUtil.getRequestCodeBase();
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code,
            // and FLAG_IMMUTABLE declares its mutability, which Android 12 and later require.
            PendingIntent clickIntent = PendingIntent.getActivity(mContext,
                    clickId,
                    showResultIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);



            // setAutoCancel removes the alert once it is tapped; the channel ID takes effect only
            // on API 26 and later.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(mContext, ALERT_CHANNEL_ID)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSmallIcon(R.drawable.ic_threat)
                            .setContentIntent(clickIntent)
                            .setContentTitle(msg)
                            .setStyle(inbox)
                            .setColor(ContextCompat.getColor(mContext, R.color.state_danger))
                            .setAutoCancel(true);


            Notification notification = builder.build();

            NotificationUtil.notify(mContext, ALERT_NOTIFICATION_ID, notification);

        }
        catch (Exception e){
            // A failure to build or post the notification is only logged.
            LogHelper.logx(e);
        }

        return null;
    }
}
