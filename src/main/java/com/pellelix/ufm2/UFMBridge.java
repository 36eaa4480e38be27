/*
 * Static helpers called from Unity that act through UnityPlayer.currentActivity. They forward
 * purchase consumption to UFMActivity, read device and platform info, and start share, mail and
 * URL-check intents.
 */
package com.pellelix.ufm2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.List;

public class UFMBridge {

	private static String TAG = "UFMBridge";
	
	public static void consumePurchase(String productId, String offerId, String token, boolean notifyUnity)
	{
		Activity activity = UnityPlayer.currentActivity;
		
		// If the current activity is not a UFMActivity, or is null, the call does nothing, and no
		// Unity message is sent even when notifyUnity is true.
		if (activity instanceof UFMActivity)
		{
			((UFMActivity)activity).consumePurchase(productId, offerId, token, notifyUnity);
		}
	}

	public static int getAndroidApiLevel()
	{
		// 1 is returned only if reading SDK_INT throws.
		int ret = 1;
		
		try
		{
			Log.d(TAG, "Getting android api level");
			ret = Build.VERSION.SDK_INT;
			Log.d(TAG, "Got android api level " + ret);
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed getting android api level");
			
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public static String getFilesDir()
	{
		return UnityPlayer.currentActivity.getFilesDir().getAbsolutePath();
	}

	public static void sendFacebookMessengerMessage(String text)
	{
		Intent sendIntent = new Intent();

		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");

		// Pinning the package limits the share to Messenger. If Messenger is not installed,
		// startActivity throws ActivityNotFoundException, which is caught and logged.
		sendIntent.setPackage("com.facebook.orca");

		try
		{
			Log.d(TAG, "Sending facebook messenger intent");
			UnityPlayer.currentActivity.startActivity(sendIntent);
		}
		catch (Exception ex)
		{
			Log.i(TAG, "Facebook messenges is not installed on this device");
		}	
	}

	public static boolean canOpenUrl(String url)
	{
		PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// True when at least one activity can handle ACTION_VIEW for the parsed URL; flags of 0
		// apply no extra filtering.
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
		return infos.size() > 0;
	}
	
	public static String getDeviceId()
	{
		return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void sendMailWithAttachment(String filePath)
	{
		Uri uri = Uri.parse(filePath);

		Intent i = new Intent(Intent.ACTION_SEND);
		// The subject stamps the current time through Date.toString, and the chooser lets the user
		// pick the sending app.
		i.setType("vnd.android.cursor.dir/email");
		i.putExtra(Intent.EXTRA_STREAM, uri);
		i.putExtra(Intent.EXTRA_SUBJECT, "UFM Game Logs - " + Calendar.getInstance().getTime());
		UnityPlayer.currentActivity.startActivity(Intent.createChooser(i, "Send email"));
	}
}
