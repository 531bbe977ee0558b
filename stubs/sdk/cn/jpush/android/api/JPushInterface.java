/*
 * Stand-in for JPush (its Android SDK is not served by any registry here, and its push server can't
 * be had). A custom message arrives as an ordinary broadcast of ACTION_MESSAGE_RECEIVED with
 * EXTRA_MESSAGE; alias and tags are kept for this device in SharedPreferences "jpush"; a local
 * notification is a real Android notification whose tap broadcasts ACTION_NOTIFICATION_OPENED.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.Set;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static int notificationId;

    /** no push server here: there is nothing to connect to */
    public static void init(Context context) {
    }

    /**
     * The callback runs at once, on the caller's thread and always with code 0, and nothing is
     * sent anywhere; JPush itself reports the result later, once its server has answered.
     */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit()
                .putString("alias", alias).putStringSet("tags", tags).apply();
        if (callback != null) {
            callback.gotResult(0, alias, tags);
        }
    }

    public static void addLocalNotification(Context context, JPushLocalNotification local) {
        int id = ++notificationId;
        Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(context.getPackageName())
                .addCategory(context.getPackageName()).putExtra(EXTRA_EXTRA, local.getExtras());
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(local.getTitle())
                .setContentText(local.getContent())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, opened,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        new Handler(Looper.getMainLooper()).postDelayed(() -> manager.notify(id, notification),
                Math.max(0, local.getBroadcastTime() - System.currentTimeMillis()));
    }
}
