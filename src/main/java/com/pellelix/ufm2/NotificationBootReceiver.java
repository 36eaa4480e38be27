/*
 * Broadcast receiver that, for any broadcast delivered to it, fetches the notification list from
 * UnityNotificationUtils and passes each entry to UnityNotificationManager.scheduleNotification
 * with null and -1L as the trailing arguments.
 */
package com.pellelix.ufm2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class NotificationBootReceiver extends BroadcastReceiver
{
    private static String TAG = "NotificationBootReceiver";

    @Override
    public void onReceive (Context context, Intent intent)
    {
        List<NotificationData> list = UnityNotificationUtils.getNotifications(context);
        Log.i(TAG, "onReceive [count: " + list.size() + "]");

        for (NotificationData notificationData : list)
        {
            UnityNotificationManager.scheduleNotification(context, notificationData, null, -1L);
        }
    }
}
