/*
 * Posts chat notifications through the system notification manager. Each call first adds the
 * message to the list kept by the preference manager, then rebuilds one inbox-style notification
 * under a fixed id, so a new message replaces the earlier notification instead of adding another.
 * isAppIsInBackground gives callers the foreground test that decides whether to notify at all.
 */
package vn.obbetia.skyworthservice.livechat247;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.List;

import vn.obbetia.skyworthservice.R;

/**
 * Chat notifications, shown while the app is in the background.
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "chat";
    /**
     * Fixed id, so each notify call replaces the previous notification.
     */
    private static final int NOTIFICATION_ID = 100;
    private Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Keeps the message and posts a notification that lists every kept message, one a line, and
     * opens the given intent.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        MyPreferenceManager prefManager = ObbetiaApplication.getInstance().getPrefManager();
        // Stored before the lines are read back, so the new message is among the lines built
        // below.
        prefManager.addNotification(message);
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating the same channel id again does not
        // add a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        Notification.InboxStyle style = new Notification.InboxStyle();
        // The stored notifications come back as one string that is split on "|", and each piece
        // becomes one inbox line.
        for (String line : prefManager.getNotifications().split("\\|")) {
            style.addLine(line);
        }
        long when;
        try {
            // A timestamp that does not parse in this pattern, null included, falls back to the
            // current time.
            when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStamp).getTime();
        } catch (Exception e) {
            when = System.currentTimeMillis();
        }
        builder.setSmallIcon(R.drawable.mainactivity)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(style)
                .setWhen(when)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * False only while one of the app's processes runs at foreground importance.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.startsWith(context.getPackageName())) {
                    return false;
                }
            }
        }
        // A null process list counts as background.
        return true;
    }
}
