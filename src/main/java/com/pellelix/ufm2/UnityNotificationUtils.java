/*
 * Persists NotificationData in a private SharedPreferences file, one entry per notification. The
 * key is the decimal Id and the value is a JSON object built from NotificationData's public fields
 * by reflection. store writes or overwrites an entry, take reads one and removes it, and
 * getNotifications lists every entry not yet taken. fromJson rebuilds an object for both readers.
 */
package com.pellelix.ufm2;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Keeps each scheduled notification until it is shown: an entry an Id, its fields as JSON. */
public class UnityNotificationUtils
{
    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences("UnityNotifications", Context.MODE_PRIVATE);
    }

    public static List<NotificationData> getNotifications(Context context)
    {
        List<NotificationData> list = new ArrayList<NotificationData>();
        // Every value is taken to be a String written by store. getAll gives no defined order.
        for (Object json : prefs(context).getAll().values())
        {
            list.add(fromJson((String) json));
        }
        return list;
    }

    static void store(Context context, NotificationData data) throws Exception
    {
        JSONObject json = new JSONObject();
        for (Field field : NotificationData.class.getFields())
        {
            // org.json drops a key whose value is null, so a null field is simply absent and comes
            // back as the field's default.
            json.put(field.getName(), field.get(data));
        }
        // commit writes synchronously, so the entry exists before scheduleNotification sets its
        // alarm.
        prefs(context).edit().putString(String.valueOf(data.Id), json.toString()).commit();
    }

    /** Reads and removes the one stored under id, or gives null. */
    static NotificationData take(Context context, int id)
    {
        String json = prefs(context).getString(String.valueOf(id), null);
        // Removal happens even when nothing was stored. An entry is returned by take at most once.
        prefs(context).edit().remove(String.valueOf(id)).commit();
        return json == null ? null : fromJson(json);
    }

    private static NotificationData fromJson(String text)
    {
        NotificationData data = new NotificationData();
        try
        {
            JSONObject json = new JSONObject(text);
            for (Field field : NotificationData.class.getFields())
            {
                // Fields absent from the JSON keep their NotificationData defaults. A value that
                // cannot be set on its field ends as an IllegalStateException.
                if (json.has(field.getName()))
                {
                    field.set(data, json.get(field.getName()));
                }
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        return data;
    }
}
