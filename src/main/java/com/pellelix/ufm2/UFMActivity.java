/*
 * Activity that binds the Play Store in-app billing service, consumes purchases on request, and
 * forwards notification payloads and deep links to Unity. consumePurchase pages through owned
 * purchases and purchase history with the two add helpers, then reports back through
 * UnitySendMessage. onCreate and onNewIntent run preProcessIntent before the superclass and
 * handleIntent after it. onResume and onPause drive the static visibility flag.
 */
package com.pellelix.ufm2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.e_2;
import com.google.googlesignin.GoogleSignInFragment;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UFMActivity extends e_2 {

	private static String TAG = "UFMActivity";

	/**
	 * Static, so isActivityVisible answers process-wide; it is true only between onResume and the
	 * next onPause.
	 */
	private static boolean _activityVisible  = false;

	/**
	 * Null until onServiceConnected runs and again after a disconnect; consumePurchase checks it
	 * before making billing calls.
	 */
	private IInAppBillingService mService;

	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       Log.d(TAG, "Service disconnected: " + name);
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name,
	      IBinder service) {
	       Log.d(TAG, "Service connected: " + name);
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};

	/**
	 * Fetches one page of owned in-app purchases at billing API version 7 and appends their JSON
	 * strings to list. Returns the next page's continuation token, or null on a nonzero response
	 * or on any exception, including one from a null mService.
	 */
	private String addPurchasesToList(ArrayList<String> list, String token)
	{
		String newToken = null;
		try
    	{
    		Bundle purchases = mService.getPurchases(7, getPackageName(), "inapp", token);
			int response = purchases.getInt("RESPONSE_CODE");
	        if (response == 0)
	        {
	        	ArrayList<String> data = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            	if (data != null)
            	{
            		Log.d(TAG, "Adding products: " + data.size());
            		list.addAll(data);
            	}

            	newToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
            	Log.d(TAG, "Purchaes token: " + newToken);
	        }
	        else
	        {
	        	Log.w(TAG, "Failed to get purchases: " + response);
	        }
    	}
    	catch (Exception e)
    	{
    		Log.w(TAG, "[Purchases] Caught exception: " + e);
    	}

    	return newToken;
	}

	/**
	 * Follows the same paging contract as addPurchasesToList but reads purchase history; when
	 * consumePurchase drives them, both append into one shared list.
	 */
	private String addHistoryToList(ArrayList<String> list, String token)
	{
		String newToken = null;
		try
    	{
    		Bundle history = mService.getPurchaseHistory(7, getPackageName(), "inapp", token, new Bundle());
			int response = history.getInt("RESPONSE_CODE");
	        if (response == 0)
	        {
	        	ArrayList<String> data = history.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            	if (data != null)
            	{
            		Log.d(TAG, "Adding history: " + data.size());
            		list.addAll(data);
            	}

            	newToken = history.getString("INAPP_CONTINUATION_TOKEN");
            	Log.d(TAG, "History token: " + newToken);
	        }
	        else
	        {
	        	Log.w(TAG, "Failed to get purchase history: " + response);
	        }
    	}
    	catch (Exception e)
    	{
    		Log.w(TAG, "[History] Caught exception: " + e);
    	}

    	return newToken;
	}

	/**
	 * Searches owned purchases, then history, for productId and consumes the first match;
	 * otherwise it tries the caller's token. The finally block sends Unity only productId and
	 * offerId whenever notifyUnity is true, whatever the outcome and even after an exception.
	 */
	public void consumePurchase(String productId, String offerId, String token, boolean notifyUnity)
	{
		JSONObject result = new JSONObject();
		try
		{
			result.put("productId", productId);
			result.put("offerId", offerId);

			if (mService != null)
			{
				String packageName = getPackageName();
				int supported = mService.isBillingSupported(7, packageName, "inapp");
				Log.d(TAG, "Trying to consume product: " + productId + " Supported: " + supported);

				ArrayList<String> list = new ArrayList<String>();
				String purchasesToken = null;
				String historyToken = null;

				// Requests pages until no non-empty continuation token comes back; for example,
				// tokens a and then null mean two calls. A failing call returns null, so errors
				// end the loop.
				do
				{
					purchasesToken = addPurchasesToList(list, purchasesToken);
				} while (purchasesToken != null && purchasesToken.length() > 0);

				do
				{
					historyToken = addHistoryToList(list, historyToken);
				} while (historyToken != null && historyToken.length() > 0);

				Log.d(TAG, "Total count: " + list.size());

				boolean success = false;
				// Owned entries precede history entries, so they are tried first. The first
				// consume that returns 0 ends the loop, and a failed consume moves on to the next
				// entry.
				for (int i = 0; i < list.size(); i++)
				{
					String data = list.get(i);
					// A malformed entry throws here, and the outer catch then skips the remaining
					// entries and the token fallback.
					JSONObject purchase = new JSONObject(data);

					String sku = purchase.optString("productId");
					Log.d(TAG, "Found product: " + sku);
					if (sku != null && sku.equals(productId))
					{
						// get token from product
						String purchaseToken = purchase.optString("purchaseToken", purchase.optString("token"));

						// The token passed here comes from the purchaseToken field, else the token
						// field, else an empty string, since optString defaults to empty.
						int response = mService.consumePurchase(7, packageName, purchaseToken);
						if (response == 0)
						{
							success = true;
							Log.i(TAG, "Product consumed: " + productId);
							break;
						}
						else
						{
							Log.w(TAG, "Failed to consume: " + response + " with data: " + data);
						}
					}
				}

				// The caller's token is used only when no listed entry was consumed and that token
				// is non-empty.
				if (!success && token != null && token.length() > 0)
				{
					Log.d(TAG, "Trying to consume with given token: " + token);
					int response = mService.consumePurchase(7, packageName, token);
					if (response == 0)
					{
						Log.i(TAG, "Product consumed with token: " + productId);
					}
					else
					{
						Log.w(TAG, "Failed to consume: " + response);
					}
				}
			}
			else
			{
				Log.i(TAG, "No billing service");
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "Caught exception: " + e);
		}
		finally
		{
			if (notifyUnity)
			{
				UnityPlayer.UnitySendMessage("BootstrapGameObject", "OnIAPConsumeSuccess", result.toString());
			}
		}
	}

	public static boolean isActivityVisible() {
    	return _activityVisible;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		// Runs before super.onCreate so the added extra is already on the intent the superclass
		// receives.
		preProcessIntent(getIntent());

		super.onCreate(savedInstanceState);

		handleIntent(getIntent());

		try
    	{
    		// An explicit package is needed because Android 5.0 and later reject implicit intents
    		// in bindService. Failures are only logged, which leaves mService null.
    		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    		serviceIntent.setPackage("com.android.vending");
    		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    	}
    	catch (Exception e)
    	{
    		Log.w(TAG, "Failed to bind billing service: " + e);
    	}
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");

		super.onDestroy();

		unbindService(mServiceConn);

		// Clear the static theFragment in GoogleSignInFragment via reflection.
        try
        {
            // Passing null as the target works because the field is static; any reflection failure
            // is logged and teardown continues.
            Field field = GoogleSignInFragment.class.getDeclaredField("theFragment");
            field.setAccessible(true);
            field.set(null, null);
            Log.d(TAG, "Set fragment to null SUCCESS");
        }
        catch (Exception e)
        {
            Log.w(TAG, "Failed to set Fragment to null: " + e);
        }

		// Killing the process means static state, such as _activityVisible and the cleared
		// fragment field, starts fresh on the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Mutates the intent in place: an intent whose extras hold notification_type gains an
	 * ignore_notification extra set to the string true.
	 */
	private void preProcessIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();

		// Check for push notification
		if (extras != null && extras.containsKey("notification_type"))
		{
			Log.d(TAG, "Notification found");

			intent.putExtra("ignore_notification", "true");
		}
	}

	/**
	 * Sends Unity an object holding data and active=false for a local or push payload, and sends
	 * any data URI separately as a deep link. For example, extras {notification_type: gift,
	 * google.sent_time: 5} give data as the string {"notification_type":"gift"}, which is nested
	 * inside info.
	 */
	private void handleIntent(Intent intent)
	{
		Uri targetUri = intent.getData();
		Bundle extras = intent.getExtras();

		if ((extras != null) && (extras.containsKey("Notification") || extras.containsKey("notification_type")))
		{
			// Check for local or push notification
			String data = null;

			if (extras.containsKey("Notification"))
			{
				data = extras.getString("Notification");
			}
			else if (extras.containsKey("notification_type"))	// Check for push notification
			{
				JSONObject json = new JSONObject();
				try
				{
					for (String key : extras.keySet())
					{
						// Keys prefixed google. are dropped from the push payload.
						if (!key.startsWith("google."))
						{
						    json.put(key, extras.get(key));
						}
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}

				data = json.toString();
			}

			JSONObject info = new JSONObject();
			try
			{
				info.put("data", data);
				info.put("active", false);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			String notificationJson = info.toString();

			Log.d(TAG, "Notification data: " + notificationJson);

			UnityPlayer.UnitySendMessage("BootstrapGameObject", "NotificationReceived", notificationJson);
		}

		// This is independent of the notification branch, so one intent can produce both messages.
		if (targetUri != null)
		{
			UnityPlayer.UnitySendMessage("BootstrapGameObject", "HandleDeepLinkData", targetUri.toString());
		}
	}

	@Override
	protected void onNewIntent (Intent intent)
	{
		Log.d(TAG, "onNewIntent");

		// Follows the same order as onCreate: the intent is marked first and forwarded to Unity
		// after super runs.
		preProcessIntent(intent);
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		Log.d(TAG, "onPause");

		_activityVisible = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Log.d(TAG, "onResume");

		_activityVisible = true;
	}
}
