// Plays Unity's part under Robolectric, with startService's values from -Dexample=FILE.
// mvn -q test -Dtest=PluginExample -Dexample=example.properties
package com.dravinia.androidnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginExample{
	@Test
	public void run() throws Exception{
		// Prints the plug-in's android.util.Log output to the console so the run can be followed.
		ShadowLog.stream = System.out;
		Properties p = new Properties();
		// Reading through a UTF-8 Reader lets message text in any script load intact, unlike
		// Properties.load on a stream, which reads ISO-8859-1.
		try(Reader in = new InputStreamReader(new FileInputStream(System.getProperty("example")), "UTF-8")){
			p.load(in);
		}
		// Counts are split on runs of spaces, so "0 3 0 0" gives {0, 3, 0, 0}; trim keeps a
		// leading space from producing an empty first entry.
		String[] weapons = p.getProperty("weaponNum").trim().split(" +");
		int[] weaponNum = new int[weapons.length];
		for(int i = 0;i < weapons.length;i++)
			weaponNum[i] = Integer.parseInt(weapons[i]);

		//Unityが起動し、サービスを開始する
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		DraviniaNotification plugin = new DraviniaNotification();
		// The enemyInfo and message properties each hold several entries separated by ";".
		plugin.startService(weaponNum, Integer.parseInt(p.getProperty("interval")), Double.parseDouble(p.getProperty("maxprod")),
				Double.parseDouble(p.getProperty("speed")), Double.parseDouble(p.getProperty("prod")), Float.parseFloat(p.getProperty("energy")),
				Float.parseFloat(p.getProperty("damage")), Boolean.parseBoolean(p.getProperty("isTwoParamater")),
				p.getProperty("enemyInfo").split(";"), p.getProperty("message").split(";"));

		Thread worker = startProdIntentService();
		// The worker runs for "seconds" of wall time before the notifications are read.
		Thread.sleep(Long.parseLong(p.getProperty("seconds")) * 1000);

		NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		for(Notification n : shadowOf(nm).getAllNotifications()){
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
					+ shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		// join has no timeout, so a worker that never notices the stop hangs the run.
		String result = plugin.stopService();
		worker.join();
		System.out.println("stopService: " + result);
	}

	// Android runs the service that startService asked for on a worker thread; Robolectric only records
	// the request, so this does the same by hand.
	static Thread startProdIntentService(){
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Building through Robolectric runs the service's onCreate before onHandleIntent;
		// getNextStartedService consumes the request startService recorded, so this must follow
		// startService.
		final ProdIntentService service = Robolectric.buildIntentService(ProdIntentService.class, intent).create().get();
		Thread worker = new Thread(() -> service.onHandleIntent(intent));
		worker.start();
		return worker;
	}
}
