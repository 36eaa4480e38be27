/*
 * Schedules a local notification by storing its data and setting an alarm whose broadcast returns
 * to this same receiver carrying only the Id and the activity class name. On receive, the data is
 * taken (read and removed) from storage, so each stored entry is handled once. If UFMActivity is
 * visible, the user info goes straight to Unity marked active. Otherwise a system notification is
 * posted, and tapping it opens the named activity with the user info in the "Notification" extra.
 * Storing happens before the alarm is set, so an alarm is never set for data that failed to store.
 */
package com.pellelix.ufm2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/** Schedules local notifications; as the receiver of their alarms, shows each when it is due. */
public class UnityNotificationManager extends BroadcastReceiver
{
    private static String TAG = "UnityNotificationManager";

    /**
     * FLAG_UPDATE_CURRENT lets a later schedule with the same Id replace the extras of the earlier
     * PendingIntent. FLAG_IMMUTABLE is required of apps targeting Android 12 and up.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    /** fireTimeMS is wall-clock time, or -1 for DelayMS from now; a null activity is UFMActivity. */
    public static void scheduleNotification(Context context, NotificationData data, String activityClassName, long fireTimeMS)
    {
        try
        {
            // onReceive finds the data only through this store, by Id, so a failed store must
            // return before any alarm is set.
            UnityNotificationUtils.store(context, data);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Failed to store notification: " + e);
            return;
        }
        // With -1 and DelayMS 1000 the delay is 1000; with fireTimeMS five seconds after now it is
        // about 5000. A past fire time gives a negative delay, and AlarmManager fires such an
        // alarm at once.
        long delay = fireTimeMS == -1L ? data.DelayMS : fireTimeMS - System.currentTimeMillis();
        Log.i(TAG, "scheduleNotification [id: " + data.Id + ", in: " + delay + " ms]");

        Intent intent = new Intent(context, UnityNotificationManager.class).putExtra("Id", data.Id)
            .putExtra("Activity", activityClassName != null ? activityClassName : UFMActivity.class.getName());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Using the Id as request code makes PendingIntents equal for equal Ids, so scheduling Id
        // 1 twice replaces the first alarm rather than adding a second.
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
            PendingIntent.getBroadcast(context, data.Id, intent, FLAGS));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing Id extra reads as 0. Because take removes the entry, a repeated broadcast for
        // the same Id finds null and does nothing.
        NotificationData data = UnityNotificationUtils.take(context, intent.getIntExtra("Id", 0));
        if (data == null)
        {
            return;
        }
        // In game, no system notification is shown; "active": true tells Unity it arrived while
        // playing, and the tap path leads to active false.
        if (UFMActivity.isActivityVisible())
        {
            try
            {
                JSONObject info = new JSONObject().put("data", data.UserInfo).put("active", true);
                UnityPlayer.UnitySendMessage("BootstrapGameObject", "NotificationReceived", info.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return;
        }

        // The Activity extra always holds a class name, since scheduleNotification fills in
        // UFMActivity when none is given.
        Intent open = new Intent().setClassName(context, intent.getStringExtra("Activity")).putExtra("Notification", data.UserInfo);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Channels are required from API 26. Creating a channel that already exists does not
            // add a second one, so this runs on every notification.
            manager.createNotificationChannel(new NotificationChannel("default", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "default");
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        // An icon given by drawable name that is null or not found gives 0, and the app's own icon
        // is used instead.
        int smallIcon = drawable(context, data.SmallIcon);
        builder.setContentTitle(data.Title).setContentText(data.Text)
            .setSmallIcon(smallIcon != 0 ? smallIcon : context.getApplicationInfo().icon)
            .setContentIntent(PendingIntent.getActivity(context, data.Id, open, FLAGS))
            .setAutoCancel(true);
        int largeIcon = drawable(context, data.LargeIcon);
        if (largeIcon != 0)
        {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        // Notifying with the same Id replaces a notification still shown under it.
        manager.notify(data.Id, builder.build());
    }

    private static int drawable(Context context, String name)
    {
        // getIdentifier returns 0 when the package has no drawable of that name.
        return name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
