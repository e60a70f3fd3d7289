// Stand-in for Unity's player class, which the Unity engine (the host, not rebuilt here) provides.
// It holds only what the plug-in reads: the activity that Unity is running in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer{
	public static Activity currentActivity;
}
