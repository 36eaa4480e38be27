// Stand-in for the Unity engine's player, which loads the plug-in: not part of the plug-in.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    /** Unity hands the message to a method of a scene object; here it is logged, tag "Unity". */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
