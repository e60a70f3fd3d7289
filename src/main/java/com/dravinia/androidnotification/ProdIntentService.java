/*
 * Runs the background simulation that startService starts. onHandleIntent loops in one-second
 * passes under the DraviniaNotification.class lock. Each pass adds speed to prod and sumprod,
 * drains energy when two parameters are used and tracks the peak. At randomized times a pass also
 * draws an enemy by cumulative weight. The enemy is defeated by spending one use of a listed weak
 * weapon that has any left; otherwise Attack lowers prod and possibly energy. The static sent
 * flags keep the peak, death, low-energy and attack notifications to one each until stopService
 * clears them.
 */
package com.dravinia.androidnotification;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.Random;

public class ProdIntentService extends IntentService{
	public volatile static boolean shouldContinue = true;//スレッド終了判断基準
	public static boolean isTopProdSended = false;//通知が送られているかフラグ
	public static boolean isEnergySended = false;
	public static boolean isDeadSended = false;
	public static boolean isEnemySended = false;

	/**
	 * Deadline of the current pass. Damage also compares against it, so a low-energy notice goes
	 * out only once the pass's wait has run out.
	 */
	public static long prodTime = 0;//次に流行を更新する時間

	public ProdIntentService(String name){
		super(name);
	}

	public ProdIntentService(){
		super("ProdIntentService");
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// Must be reset here: stopService leaves it false, and without this reset a new run would
		// end after its first wait.
		shouldContinue = true;

		//流行のアップデートをする時間
		prodTime = System.currentTimeMillis() + 1000;
		//流行の通知をする時間
		long topprodTime = System.currentTimeMillis() + (DraviniaNotification.interval)*1000;
		//敵を出す時間
		Random rnd = new Random();
		// pickTime is 5 to 19, so the first enemy comes after 0.5 to 1.9 intervals; with interval
		// 60 that is 30 to 114 seconds.
		float pickTime = rnd.nextInt(15) + 5;
		long enemyTime = System.currentTimeMillis() + (long)((DraviniaNotification.interval)*1000*(pickTime/10));
		Log.d("Device", "enemyTime-nowTime "+String.valueOf(enemyTime-System.currentTimeMillis()));


		// prodTime is pushed a second ahead after every pass, so this condition stays true and the
		// loop ends through the returns inside.
		while (System.currentTimeMillis() < prodTime) {
			// stopService takes the same lock, so it never reads the run in the middle of a pass.
			synchronized (DraviniaNotification.class) {
				try {
					DraviniaNotification.class.wait(prodTime - System.currentTimeMillis());

					//shouldContinueがfalseの場合はサービスを止める
					// Returning is enough: IntentService stops the service unless a newer start is queued.
					if(!shouldContinue){
						return;
					}

					//2つパラメータがある場合は、エネルギーのアップデートをする
					if(DraviniaNotification.isTwoParamater){
						// With two parameters the run ends once energy is gone, which Damage or
						// Attack may have caused in the previous pass.
						if(DraviniaNotification.energy <= 0)
							return;

						Damage(DraviniaNotification.damage);
					}

					// Attack can lower prod, but sumprod only grows, so sumprod is the run's gross
					// total.
					DraviniaNotification.prod += DraviniaNotification.speed;
					DraviniaNotification.sumprod += DraviniaNotification.speed;
					Log.d("Device", "prod :" + DraviniaNotification.prod);
					//最大の流行率を保存
					if(DraviniaNotification.maxprod < DraviniaNotification.prod){
						DraviniaNotification.maxprod = DraviniaNotification.prod;
						Log.d("Device", "maxprod :" + DraviniaNotification.maxprod);


						// The peak notification needs both a new maximum and interval seconds
						// since the run began.
						if((isTopProdSended == false) && (System.currentTimeMillis() > topprodTime)){
							isTopProdSended = true;

							DraviniaNotification notification = new DraviniaNotification();
							//通知を送る
							notification.sendNotification(0);

						}
					}

					//敵を出す処理
					if(System.currentTimeMillis() > enemyTime){
						Random r = new Random();
						float choice = r.nextFloat();
						// Scaling a uniform value in [0,1) by the total makes each enemy's chance
						// proportional to its weight.
						choice *= EnemyInfo.totalEncountRate;

						//累積出現率から敵を選ぶ
						int index = 0;
						// Counts the cumulative values below choice: with cumulative values 2, 5,
						// 10 and choice 3.7, only 2 is exceeded, so index is 1.
						for(float rate : EnemyInfo.encountRate){
							if(choice > rate)
								index++;
						}

						EnemyInfo nowEnemy = new EnemyInfo(DraviniaNotification.enemyInfo[index]);

						Log.d("Device", "nowID: " + nowEnemy.id + ", damageRate: " + nowEnemy.damageRate + ", destroyRate: " + nowEnemy.destroyRate + ", weakWeapon: " + nowEnemy.info[2]);

						// Weak weapons are tried in listed order. The first one with uses left
						// defeats the enemy, and Attack runs only when the last listed one is also
						// empty.
						int count = nowEnemy.weakWeapon.length;
						for(int i = 0; i < count; i++){
							Log.d("Device", "weakWeapon: " + nowEnemy.weakWeapon[i]);
							//weaponAを使っているかチェック
							if(nowEnemy.weakWeapon[i].equals("WeaponAA")){
								//倒せるならこの処理のForからも抜ける
								if(CheckEnemyKill(0, nowEnemy))
									break;
								//最後の弱点武器でも倒せなければ攻撃を受ける
								else if(i == count-1)
									Attack(nowEnemy);
							}
							else if(nowEnemy.weakWeapon[i].equals("WeaponBB")){
								if(CheckEnemyKill(1, nowEnemy))
									break;
								else if(i == count-1)
									Attack(nowEnemy);
							}
							else if(nowEnemy.weakWeapon[i].equals("WeaponCC")){
								if(CheckEnemyKill(2, nowEnemy))
									break;
								else if(i == count-1)
									Attack(nowEnemy);
							}
							else if(nowEnemy.weakWeapon[i].equals("WeaponDD")){
								if(CheckEnemyKill(3, nowEnemy))
									break;
								else if(i == count-1)
									Attack(nowEnemy);
							}
							else
								Log.d("Device", "weakWeapon error: " + nowEnemy.weakWeapon[i]);

						}

						pickTime = rnd.nextInt(15) + 5;
						enemyTime = System.currentTimeMillis() + (long)((DraviniaNotification.interval)*1000*(pickTime/10));
						Log.d("Device", "enemyTime-nowTime "+String.valueOf(enemyTime-System.currentTimeMillis()));
					}

				} catch (Exception e) {
					// A failure in a pass is logged, and the loop carries on with the next second.
					Log.e("Device", "pass error", e);
				}
			}

			prodTime = System.currentTimeMillis() + 1000;
		}

	}


	//ダメージをエネルギーに負わせる処理
	//Energyをアップデートする
	public static void Damage(float damage){
		//エネルギーが残っていない場合は何もしない
		if(DraviniaNotification.energy <= 0)
			return;

		// The damage is subtracted in full and the result clamped at zero below: energy 10 with
		// damage 12 ends at 0 and sends the type 4 notice once.
		DraviniaNotification.energy -= damage;
		Log.d("Device", "energy: " + DraviniaNotification.energy);
		if (DraviniaNotification.energy <= 0) {
			DraviniaNotification.energy = 0;

			if(!isDeadSended){

				isDeadSended = true;
				DraviniaNotification notification = new DraviniaNotification();
				//通知を送る
				notification.sendNotification(4);
			}
		}
		else if ((DraviniaNotification.energy <= 15) && (isEnergySended == false) && (System.currentTimeMillis() >= prodTime)) {
			// The low-energy notice fires once, when energy falls to 15 or less but stays above
			// zero.
			isEnergySended = true;

			DraviniaNotification notification = new DraviniaNotification();
			//通知を送る
			notification.sendNotification(3);
		}

	}

	//Enemyを倒せるかチェック（残弾が1以上ならtrueを返す、0以下ならfalseを返す）
	boolean CheckEnemyKill(int type,EnemyInfo nowEnemy){
		boolean nowflag;
		// A defeat spends one use. A weapon at zero can't defeat, and the caller moves on to the
		// next weak weapon.
		if(DraviniaNotification.weaponNum[type] > 0){
			DraviniaNotification.weaponNum[type]--;
			Log.d("Device", "weaponNum["+type+"]: " + DraviniaNotification.weaponNum[type]);
			nowflag = true;

			//ログを追記
			String enemyLog = nowEnemy.id + "|" + "0 0" + "|" + "1";

			// Defeat entries record no energy or prod loss and end in 1.
			EnemyInfo.log += "," + enemyLog;

			Log.d("Device", "enemyLog: " + enemyLog);

			//通知を送る
			DraviniaNotification notification = new DraviniaNotification();
			// Unlike the other notices, this one is sent on every defeat.
			notification.sendNotification(1);


		}
		//弾切れ
		else{
			Log.d("Device", "weaponNum["+type+"]: " + DraviniaNotification.weaponNum[type]);
			nowflag = false;
		}

		return nowflag;

	}


	void Attack(EnemyInfo nowEnemy){
		//2つパラメータがある場合は、エネルギーのアップデートをする
		if(DraviniaNotification.isTwoParamater){

			if(DraviniaNotification.energy <= 0)
				return;

			if(isEnemySended == false){
				isEnemySended = true;
				DraviniaNotification notification = new DraviniaNotification();
				notification.sendNotification(2);
			}

			// Both losses are percentages of the current values: damageRate 20 on energy 50 costs
			// 10, and destroyRate 10 on prod 300 removes 30.
			float Energydamage = nowEnemy.damageRate / 100.0f * DraviniaNotification.energy;
			double prodMinus = nowEnemy.destroyRate / 100.0f * DraviniaNotification.prod;

			Damage(Energydamage);

			DraviniaNotification.prod -= prodMinus;

			//ログを追記（ID|エネルギーのダメージ 流行の減少量|0）
			String enemyLog = nowEnemy.id + "|" + Energydamage + " " + prodMinus + "|" + 0;

			EnemyInfo.log += "," + enemyLog;

			Log.d("Device", "enemyLog: " + enemyLog);


		}
		//2つパラメータがない場合
		else{
			if(isEnemySended == false){
				isEnemySended = true;
				DraviniaNotification notification = new DraviniaNotification();
				notification.sendNotification(2);
			}

			// Without two parameters only prod is reduced, and the energy part of the log entry is
			// 0.
			double prodMinus = nowEnemy.destroyRate / 100.0f * DraviniaNotification.prod;

			DraviniaNotification.prod -= prodMinus;

			//ログを追記（ID|0 流行の減少量|0）
			String enemyLog = nowEnemy.id + "|" + 0 +" "+ prodMinus + "|" + 0;

			EnemyInfo.log += "," + enemyLog;

			Log.d("Device", "enemyLog: " + enemyLog);

		}

	}

}
