/*
 * Handles JPush broadcasts. A custom message is parsed as JSON, and its aps.alert title and body
 * are re-posted as a local notification that carries the whole raw message as extras. When the
 * user opens a notification, onOpenNitify reads the extra JSON and either brings the app's running
 * task to the front or starts MainActivity. For any push_type other than 1, the payload also
 * reaches the app: through EventBus if MainActivity is alive, or as the "push_msg" intent extra
 * when it is launched fresh. Registration and notification-received broadcasts are only logged.
 */
package com.lanvevik.server;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class JpushReceiver extends BroadcastReceiver {
    private NotificationManager nm;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (nm == null) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Log.e("JpushReceiver", "onReceive" + intent.getAction());
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            //接收到 RgID 广播
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            //接收到 message 通知
            Log.e("JpushReceiver", "ACTION_MESSAGE_RECEIVED");
            String msg_content = bundle.getString(JPushInterface.EXTRA_MESSAGE);

            try {
                // Any parse failure, including a missing aps or alert object, lands in the catch,
                // so no local notification is shown for that message.
                JSONObject jsonObject = new JSONObject(msg_content);
                JSONObject aps = jsonObject.optJSONObject("aps");
                JSONObject alert = aps.optJSONObject("alert");
                String mTitle = alert.optString("title");
                String mContent = alert.optString("body");
                // The raw message string is passed as extras, so the local notification carries
                // the full payload and not just the title and body.
                showLocalNotification(context, mTitle, mContent, msg_content);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }else if(JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())){
            Log.e("JpushReceiver", "ACTION_NOTIFICATION_RECEIVED");
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            //用户点击消息通知
            Log.e("JpushReceiver", "ACTION_NOTIFICATION_OPENED");
            onOpenNitify(context, intent);

        }
    }

    private void onOpenNitify(Context context, Intent intent) {
        //跳到主页
        Bundle bundle = intent.getExtras();
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
        try {
            JSONObject extraInfo = new JSONObject(extra);
            // optInt returns 0 when "push_type" is absent, so such pushes take the else branch and
            // deliver their payload.
            int push_type = extraInfo.optInt("push_type");
            if (push_type == 1) {
                // The activity counts as alive only if MyApp still holds it and it is not
                // finishing; otherwise a new one is started.
                if (MyApp.getInstance().mainActivity != null && !MyApp.getInstance().mainActivity.isFinishing()) {
                    bringTaskToFront(context);
                } else {
                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                    // Activity.
                    Intent i = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            } else {

                if (MyApp.getInstance().mainActivity != null && !MyApp.getInstance().mainActivity.isFinishing()) {
                    bringTaskToFront(context);
                    // Posted after the task is brought forward, so a subscriber in the running
                    // activity handles the push payload.
                    EventBus.getDefault().post(new OnPushMessageEvent(extra));
                } else {
                    Intent i = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A freshly started MainActivity gets the payload through this extra because
                    // it may not yet be registered on EventBus.
                    i.putExtra("push_msg", extra);
                    context.startActivity(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showLocalNotification(Context context, String title, String content, String extra) {
        // 本地推送 参数分别是 上下文,本地推送消息内容title,内容,附带的json格式的extra（activity传值),广播时间,builderId（本地推送的通知样式，使用默认即可）
        JPushLocalNotification jp = new JPushLocalNotification();
        jp.setTitle(title);
        jp.setContent(content);
        jp.setExtras(extra);
        jp.setBroadcastTime(0);
        jp.setBuilderId(0);
        JPushInterface.addLocalNotification(context.getApplicationContext(), jp);
    }

    private void bringTaskToFront(Context context) {

        ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 100 running tasks and moves to the front every task whose top activity
        // belongs to this app's package.
        List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(100);

        Iterator<ActivityManager.RunningTaskInfo> it = taskList.iterator();
        while (it.hasNext()) {
            ActivityManager.RunningTaskInfo rti = it.next();
            if (rti.topActivity.getPackageName().equals(context.getPackageName())) {
                mAm.moveTaskToFront(rti.id, 0);
            }
        }
    }
}
