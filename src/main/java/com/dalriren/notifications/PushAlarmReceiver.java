/*
 * Turns a fired alarm broadcast into a posted notification, doing all work inside
 * MobileNotificationWork.run. The extras are rebuilt into a LocalNotification and reported through
 * EventBroadcast.onReceive before any filtering; then a 5-second debounce kept in
 * SharedPreferences and a LocalData existence check can stop it. Otherwise it builds a launch
 * intent carrying the same extras, sets up the "normal" channel and a NotificationCompat builder
 * with icons and an optional big-picture or custom layout, and posts it only while the Unity
 * activity is not in the foreground.
 */
package com.dalriren.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Random;

public class PushAlarmReceiver extends BroadcastReceiver {
    public static final String LaunchIntent = "com.dalriren.intent.Launch";
    public static final String ACTION = "com.dalriren.intent.action.PushNotification";
    private static final String TAG = "PushAlarmReceiver";

    /**
     * Minimum gap in milliseconds between shown notifications; e.g. one shown at 9000 and an alarm
     * at 12000 differ by 3000, so the second is dropped.
     */
    public static final long Debounce = 5000;
    /**
     * Shared across receiver instances and seeded once with the time of first use.
     */
    private static Random rand;
    private Random getRand(){
        if (rand == null) {
            rand = new Random(System.currentTimeMillis());
        }
        return rand;
    }
    @Override
    public void onReceive(final Context context, final Intent intent) {
        MobileNotificationWork.run(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }

                LocalNotification localNotification = LocalNotification.fromBundle(bundle);
                EventBroadcast.onReceive(context,localNotification.asBundle());

                SharedPreferences preferences = context.getSharedPreferences("notificationPrefs", Context.MODE_PRIVATE);
                // The default of 0 lets the first alarm after install pass the debounce check.
                long lastNotificationTimestamp = preferences.getLong("last-show-in-timestamp", 0);
                if (System.currentTimeMillis() - lastNotificationTimestamp < Debounce) {
                    Log.d(TAG, "ignore notification, Sending interval is too short");
                    return;
                }
                // A missing record means the notification was cancelled or cleared; cancelling
                // here also removes a leftover repeating alarm so it stops firing.
                if (!LocalData.getInstance().exist(context,localNotification.getId())){
                    Log.d(TAG,"id not:"+localNotification.getId());
                    NotificationService.cancelNotification(context, localNotification.getId());
                    return;
                }
                Log.d(TAG, "try to show:" + localNotification.getAlertTitle());
                String packageName=context.getPackageName();
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                intent.putExtra("hms_push_click_intent",true);
                intent.putExtra(LaunchIntent,true);
                // The original extras ride along on the launch intent so the opened activity can
                // read which notification was tapped.
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // a random request code keeps each notification's PendingIntent distinct
                int request_code=getRand().nextInt();
                request_code=Math.abs(request_code);
                PendingIntent pi = NotificationService.getImmutableActivityIntent(context,request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager==null){
                    return;
                }
                Log.d(TAG,"intent id:"+request_code);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Called on every alarm; for a channel that already exists the system keeps
                    // the importance it already has.
                    NotificationChannel notificationChannel = new NotificationChannel("normal", "Notification", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription("General Notification");
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder builderCompat = new NotificationCompat.Builder(context, "normal");

                Resources resources=context.getResources();
                if (localNotification.getSmallIcon()!=null&&!localNotification.getSmallIcon().isEmpty()){
                    // getIdentifier returns 0 when no drawable has that name, in which case the
                    // default ic_notifications icon is used, as for a null or empty name.
                    int id = context.getResources().getIdentifier(localNotification.getSmallIcon(), "drawable", packageName);
                    if (id>0){
                        builderCompat.setSmallIcon(id);
                    }else{
                        builderCompat.setSmallIcon(R.drawable.ic_notifications);
                    }
                }else{
                    builderCompat.setSmallIcon(R.drawable.ic_notifications);
                }

                if (localNotification.getLargeIcon()!=null&&!localNotification.getLargeIcon().isEmpty()){
                    // An unknown large icon name leaves the large icon unset rather than falling
                    // back.
                    int id = context.getResources().getIdentifier(localNotification.getLargeIcon(), "drawable", packageName);
                    if (id>0){
                        Bitmap icon = BitmapFactory.decodeResource(resources, id);
                        builderCompat.setLargeIcon(icon);
                    }
                }
                builderCompat
                        .setTicker(localNotification.getTinker())
                        .setContentText(localNotification.getAlertBody())
                        .setContentTitle(localNotification.getAlertTitle())
                        .setContentIntent(pi)
                        .setAutoCancel(localNotification.isAutoCancel());
                // Big style takes precedence: when isBigStyle is true the custom layout is ignored
                // even if isCustom is set, and a missing picture name or resource leaves the
                // default style.
                if (localNotification.isBigStyle()){
                    if (localNotification.getBigPicture()!=null&&!localNotification.getBigPicture().isEmpty()){
                        int id = context.getResources().getIdentifier(localNotification.getBigPicture(), "drawable", packageName);
                        if (id>0){
                            Bitmap bigPicture = BitmapFactory.decodeResource(resources, id);
                            builderCompat.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture));
                        }
                    }
                }else{
                    if (localNotification.isCustom()&&localNotification.getCustomLayout()!=null&&!localNotification.getCustomLayout().isEmpty()){
                        int id = context.getResources().getIdentifier(localNotification.getCustomLayout(), "layout", packageName);
                        if (id>0){
                            RemoteViews remoteViews=new RemoteViews(packageName,id);
                            // The layout is expected to contain views named txtv_title and
                            // txtv_desc; they receive the title and body.
                            remoteViews.setTextViewText(context.getResources().getIdentifier("txtv_title", "id", packageName),localNotification.getAlertTitle());
                            remoteViews.setTextViewText(context.getResources().getIdentifier("txtv_desc", "id", packageName),localNotification.getAlertBody());
                            builderCompat.setCustomContentView(remoteViews);
                        }
                    }
                }

                // Written before the foreground check, so a notification suppressed because Unity
                // is in the foreground still starts a new debounce window.
                preferences.edit().putLong("last-show-in-timestamp", System.currentTimeMillis()).apply();
                if (!UnityAPI.IsUnityActivityForeground){
                    EventBroadcast.onShow(context,localNotification.asBundle());
                    // Posting with the notification id replaces any earlier one with the same id
                    // still in the shade.
                    notificationManager.notify(localNotification.getId(), builderCompat.build());
                }
            }
        });
    }
}
