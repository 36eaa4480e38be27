// Stand-in for the Google sign-in plug-in's fragment: only the static field the game clears.
package com.google.googlesignin;

public class GoogleSignInFragment
{
    public static GoogleSignInFragment theFragment;
}
