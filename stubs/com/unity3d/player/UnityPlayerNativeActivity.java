// Stand-in for Unity's player activity, which the Unity engine (the host, not rebuilt here) provides.
// Like Unity's, it becomes UnityPlayer.currentActivity when it is created; a notification's tap opens it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Unity's activity also creates the player view; this stub only sets currentActivity.
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
