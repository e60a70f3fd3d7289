/*
 * Connects a Unity game to an Android background run. startService copies the game's weapon
 * counts, rates, enemy records and message texts into static fields, builds cumulative encounter
 * weights in EnemyInfo and starts ProdIntentService, which reads and updates those same fields
 * about once a second. stopService ends the run, clears the once-only notification flags and
 * returns a comma-separated summary. sendNotification posts one notification whose text is chosen
 * by type. startService must run first, since the other two index the arrays it fills.
 */
package com.dravinia.androidnotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class DraviniaNotification{
	/**
	 * Texts indexed by notification type: 0 new peak, 1 enemy defeated, 2 enemy attack, 3 low
	 * energy and 4 energy exhausted. Entry 6 is the title of every notification, so at least seven
	 * entries are needed.
	 */
	public static String[] message;
	/**
	 * Remaining uses per weapon. The service maps the weak-weapon names WeaponAA to WeaponDD onto
	 * indices 0 to 3, and stopService reads exactly these four.
	 */
	static public int[] weaponNum;
	static public int interval = 0;//通知をする間隔。（秒）
	static public double maxprod = 0;//その日で人が最大も時に放っていた一秒あたりの迷惑メール数
	static public double speed = 0;//一秒ごとに加算されるメール数
	static public double prod = 0;//その日でどれだけの人にメールを送ったか
	static public double sumprod = 0;//該当の時間内の合計が何通送られたか
	static public boolean isTwoParamater = false;//二個のパラメータがあるか
	static public float energy = 0;//Droidが送るメールに比例する人間のエネルギー
	static public float damage = 0;//消費されるエネルギー
	static public double destroy = 0;
	static public long startTime;//開始時間
	static public long endTime;//終了時間
	/**
	 * Raw enemy records, each comma-separated, with field 3 as the encounter weight; the service
	 * passes the chosen one to the EnemyInfo constructor.
	 */
	static public String[] enemyInfo;

	public int type;//通知の種類

	//サービスをスタートする。
	public void startService(int[] in_weaponNum, int in_interval,double in_maxprod,double in_speed,double in_prod,float in_energy,float in_damage,boolean in_isTwoParamater,String[] in_enemyInfo,String[] in_message){

		Log.d("Device", "START startService");

		weaponNum = new int[in_weaponNum.length];

		for(int i = 0;i < in_weaponNum.length; i++){
			weaponNum[i] = in_weaponNum[i];
			Log.d("Device", "weaponNum["+i+"]: "+weaponNum[i]);
		}

		interval = in_interval;
		maxprod = in_maxprod;
		speed = in_speed;
		prod = in_prod;
		isTwoParamater = in_isTwoParamater;
		// sumprod restarts from zero each run, while prod carries over the value passed in.
		sumprod = 0;
		energy = in_energy;
		damage = in_damage;
		enemyInfo = new String[in_enemyInfo.length];
		message = new String[in_message.length];
		// Reset before accumulating so that weights from an earlier run aren't added to this one.
		EnemyInfo.totalEncountRate = 0;
		EnemyInfo.encountRate = new float[in_enemyInfo.length];

		Log.d("Device", "interval: " + interval);
		Log.d("Device", "maxprod: " + maxprod);
		Log.d("Device", "speed: " + speed);
		Log.d("Device", "prod: " + prod);
		Log.d("Device", "isTwoParamater: " + isTwoParamater);
		Log.d("Device", "energy: " + energy);
		Log.d("Device", "damage: " + damage);

		//出現率の累積値を保存
		for(int i = 0;i < enemyInfo.length;i++){
			enemyInfo[i] = in_enemyInfo[i];
			Log.d("Device", "enemyInfo[" + i +"]: " + enemyInfo[i]);
			// Running total of the field 3 weights: weights 2, 3 and 5 give encountRate 2, 5, 10
			// and totalEncountRate 10, which the service samples against.
			EnemyInfo.totalEncountRate += Float.parseFloat(enemyInfo[i].split(",")[3]);
			EnemyInfo.encountRate[i] = EnemyInfo.totalEncountRate;
			Log.d("Device", "encountRate[" + i + "]: " +EnemyInfo.encountRate[i]);
		}

		for(int i = 0;i < message.length;i++){
			message[i] = in_message[i];
			Log.d("Device", "message["+i+"]: "+message[i]);
		}


		// Entries are appended during the run, each with a leading comma, and stopService joins
		// them onto its summary, so the log starts empty.
		EnemyInfo.log = "";

		//ユニティのActivityを取得して、サービスのインテントを送信
		Activity unityActivity = UnityPlayer.currentActivity;
		Context unityContext = unityActivity.getApplicationContext();

		//ユニティのActivityを使用してサービスを開始
		unityActivity.startService(new Intent(unityContext, ProdIntentService.class));


		//開始時間
		startTime = System.currentTimeMillis();

	}

	//サービスを終わる
	public String stopService(){
		Log.d("Device", "End stopService()");
		// Cleared before taking the lock. The service's wait releases the monitor, so this method
		// can enter while the service sleeps. Nothing calls notify, so the service sees the flag
		// and returns only when its current wait times out.
		ProdIntentService.shouldContinue = false;

		// A pass in progress ends before the flags are cleared and the run is read.
		synchronized (DraviniaNotification.class) {
			// Resetting these lets the peak, death, low-energy and first-attack notifications fire
			// again in the next run.
			ProdIntentService.isTopProdSended = false;
			ProdIntentService.isDeadSended = false;
			ProdIntentService.isEnergySended = false;
			ProdIntentService.isEnemySended = false;

			//このアプリの通知をすべて消す
			Activity unityactivity = UnityPlayer.currentActivity;
			NotificationManager nm = (NotificationManager) unityactivity.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();

			//開始してから終了するまでの時間（秒）
			endTime = System.currentTimeMillis();
			// Whole seconds, truncated: 125400 ms elapsed gives 125.
			long background_time = (endTime - startTime)/1000;
			String in_weaponNum = weaponNum[0]+"|"+weaponNum[1]+"|"+weaponNum[2]+"|"+weaponNum[3];

			//経過時間,武器の残数,流行,合計,最大の流行,エネルギー,敵のログ
			String msg = background_time + "," + in_weaponNum + "," + prod + "," + sumprod + "," + maxprod + "," + energy + EnemyInfo.log;

			// The summary looks like 125,3|0|2|1,450.0,450.0,450.0,35.0, followed by one
			// ,id|energyLoss prodLoss|killed entry per encounter.
			Log.d("Device","return msg :" + msg);
			return msg;
		}

	}

	//通知を送る
	public void sendNotification(int in_type)
	{
		type = in_type;

		Log.d("Device", "START sendNotification(" + in_type + ")");

		//ユニティのActivityを取得
		Activity unityActivity = UnityPlayer.currentActivity;
		Context unityContext = unityActivity.getApplicationContext();


		Class<?> unityClass = null;
		try
		{
			// If this activity class can't be loaded, there is nothing for the notification to
			// open, so the method returns without posting.
			unityClass = unityActivity.getClassLoader().loadClass("com.unity3d.player.UnityPlayerNativeActivity");
		}
		catch(ClassNotFoundException ex){
			ex.printStackTrace();
			return;
		}

		// Random id from 1 to 10000, so successive notifications usually stack; a repeated id
		// replaces the earlier notification.
		int notify_id = (int)(Math.random()*10000)+1;

		//ユニティアクティビティに移動させるIntent実装
		Intent intent = new Intent(unityContext,unityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, which is updated on each call.
		PendingIntent contentIntent = PendingIntent.getActivity(unityContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		PackageManager packageManager = unityContext.getPackageManager();

		ApplicationInfo app = null;
		try {
			app = packageManager.getApplicationInfo(unityContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return ;
		}

		int app_icon = app.icon;

		//アイコンの取得
		Bitmap largeIcon = BitmapFactory.decodeResource(unityContext.getResources(), app_icon);

		//新しく通知を作る
		NotificationCompat.Builder builder = new NotificationCompat.Builder(unityContext);

		builder.setContentIntent(contentIntent);
		// in_type indexes message directly; the callers pass 0 to 4.
		builder.setTicker(message[in_type]);
		builder.setContentTitle(message[6]);
		builder.setContentText(message[in_type]);
		builder.setSmallIcon(app_icon);
		builder.setLargeIcon(largeIcon);
		builder.setWhen(System.currentTimeMillis());
		//音、バイブレーション、ライトを使用
		builder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);
		builder.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager)unityActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notify_id, builder.build());

		Log.d("Device", "END sendNotification(" + in_type + ")");
	}


}
