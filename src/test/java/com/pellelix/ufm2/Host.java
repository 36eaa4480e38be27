/*
 * Robolectric harness that replays a line script of game and device actions against UFMActivity.
 * The constructor prepares the device: the billing service bound in-process, a random ANDROID_ID,
 * an https browser, a chooser, strict activity resolution and self-firing alarms. run dispatches
 * each line by its first word, then idles the main looper. It then hands every started activity
 * aimed at UFMActivity back to the game, so taps and links reach the same controller. game holds
 * the running activity controller; it is null before "start" and after "destroy".
 */
package com.pellelix.ufm2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The example host: a device (Robolectric) and the game's part, from the file -Dactions names. */
@RunWith(RobolectricTestRunner.class)
public class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    final InAppBillingService billing = new InAppBillingService();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    ActivityController<UFMActivity> game;

    public Host() throws Exception
    {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding the BIND intent yields this service object itself, which is what lets
        // Stub.asInterface cast it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        // Only https is added, so canOpenUrl finds an activity for https links and none for ftp.
        install("com.android.browser", Intent.ACTION_VIEW).addDataScheme("https");
        install("android", Intent.ACTION_CHOOSER);
        // With this set, starting an activity that nothing resolves throws instead of being
        // recorded.
        shadowOf(app).checkActivities(true);
        // Auto-schedule makes alarms fire as the looper clock passes their time, which pass and
        // the notification tests rely on.
        ShadowAlarmManager.setAutoSchedule(true);
    }

    private IntentFilter install(String packageName, String action) throws Exception
    {
        // The action string doubles as the activity class name of this fake installed app.
        ComponentName activity = new ComponentName(packageName, action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        return filter;
    }

    @Test
    public void example() throws Exception
    {
        ShadowLog.stream = System.out;
        run(Files.readAllLines(Paths.get(System.getProperty("actions"))).toArray(new String[0]));
    }

    void run(String... lines) throws Exception
    {
        for (String line : lines)
        {
            if (line.isBlank() || line.startsWith("#"))
            {
                continue;
            }
            Log.i("Host", "> " + line);
            // The added space makes split always give two parts: "pause" becomes ["pause", ""] and
            // "start uri=x" becomes ["start", "uri=x"].
            String[] words = (line + " ").split(" ", 2);
            String rest = words[1].trim();
            switch (words[0])
            {
                case "start": open(intent(rest)); break;
                case "call": call(rest.split(" ", 2)); break;
                case "pause": game.pause(); break;
                case "resume": game.resume(); break;
                case "destroy": quit(); break;
                case "schedule": schedule(intent(rest).getExtras()); break;
                case "wait": pass(Long.parseLong(rest)); break;
                // The Id is sent, then cancelled as auto-cancel would on a device.
                case "tap": shadowOf(notifications).getNotification(Integer.parseInt(rest)).contentIntent.send(); notifications.cancel(Integer.parseInt(rest)); break;
                case "reboot": reboot(); break;
                default: throw new IllegalArgumentException(line);
            }
            shadowOf(getMainLooper()).idle();
            // A UFMActivity start goes to open, so after "destroy" a tapped notification builds a
            // new game.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            {
                Log.i("Host", "started: " + started + " " + started.getExtras());
                if (new ComponentName(app, UFMActivity.class).equals(started.getComponent()))
                {
                    open(started);
                }
            }
        }
    }

    private void open(Intent intent)
    {
        // The first open runs setup (create, start, resume, visible). Later ones deliver the
        // intent through onNewIntent.
        game = game == null ? Robolectric.buildActivity(UFMActivity.class, intent).setup() : game.newIntent(intent);
    }

    /** "key=value ...", a value running on to the next key; the key uri gives the data. */
    private Intent intent(String pairs)
    {
        Intent intent = new Intent(app, UFMActivity.class);
        // A split happens only where whitespace precedes "key=", so "Title=Hi there Text=x" gives
        // Title "Hi there". A bare "start" yields [""], which has no '=' and adds nothing.
        for (String pair : pairs.split("\\s+(?=[\\w.]+=)"))
        {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("uri"))
            {
                intent.setData(Uri.parse(kv[1]));
            }
            else if (kv.length == 2)
            {
                intent.putExtra(kv[0], kv[1]);
            }
        }
        return intent;
    }

    /** As Unity's C# calls a static method: the last argument takes the rest of the line. */
    private void call(String[] words) throws Exception
    {
        for (Method method : UFMBridge.class.getDeclaredMethods())
        {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(words[0]))
            {
                // Splitting into as many parts as there are parameters lets the last one take the
                // rest. "p4 offer t0 true" for four parameters gives ["p4", "offer", "t0",
                // "true"].
                String[] given = types.length == 0 ? new String[0] : words[1].split(" ", types.length);
                Object[] args = new Object[given.length];
                for (int i = 0; i < args.length; i++)
                {
                    // Only boolean parameters are converted; every other argument is passed as a
                    // String.
                    args[i] = types[i] == boolean.class ? Boolean.valueOf(given[i]) : given[i];
                }
                Object result = method.invoke(null, args);
                Log.i("Host", method.getReturnType() == void.class ? "done" : "returned " + result);
            }
        }
    }

    /** As the game's C# does: NotificationData's fields by name. */
    private void schedule(Bundle fields) throws Exception
    {
        NotificationData data = new NotificationData();
        for (String name : fields.keySet())
        {
            Field field = NotificationData.class.getField(name);
            String value = fields.getString(name);
            // A field is set as String, int, or otherwise long, so "DelayMS=1000" becomes the long
            // 1000.
            field.set(data, field.getType() == String.class ? value : field.getType() == int.class ? (Object) Integer.valueOf(value) : Long.valueOf(value));
        }
        // With a null activity the tap opens UFMActivity, and -1 measures from DelayMS.
        UnityNotificationManager.scheduleNotification(app, data, null, -1L);
    }

    private void pass(long ms)
    {
        // Advancing the clock fires due alarms, which run onReceive, before the shown
        // notifications are logged.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Notification shown : shadowOf(notifications).getAllNotifications())
        {
            Log.i("Host", "shown: " + shown.extras.get(Notification.EXTRA_TITLE) + " / " + shown.extras.get(Notification.EXTRA_TEXT));
        }
    }

    private void quit()
    {
        game.close();
        game = null;
        Log.i("Host", "process ended: " + ShadowProcess.wasKilled(Process.myPid()));
    }

    private void reboot()
    {
        if (game != null)
        {
            quit();
        }
        // As on a device, a reboot loses alarms and shown notifications. Only the stored entries
        // survive for the BOOT_COMPLETED broadcast to work from.
        app.getSystemService(AlarmManager.class).cancelAll();
        notifications.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }
}
