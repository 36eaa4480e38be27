// Stand-in for Firebase's Unity messaging activity, which is Unity's player activity.
package com.google.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class e_2 extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Unlike Unity's activity, this one creates no player view.
        UnityPlayer.currentActivity = this;
    }
}
