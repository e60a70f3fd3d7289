/*
 * Parses one enemy record of the form id,damageRate destroyRate,space-separated weak weapons. Its
 * static fields hold the cumulative encounter weights and the run's encounter log, which the other
 * classes share.
 */
package com.dravinia.androidnotification;

public class EnemyInfo{
	String[] info;
	int id;
	float damageRate;
	float destroyRate;
	String[] weakWeapon;
	public static float[] rateList;
	public static float totalEncountRate;
	public static float[] encountRate;
	public static String log = "";

	public EnemyInfo(String enemyInfo){
		info = enemyInfo.split(",");
		id = Integer.parseInt(info[0]);

		String[] rate = info[1].split(" ");
		damageRate = Float.parseFloat(rate[0]);
		destroyRate = Float.parseFloat(rate[1]);
		weakWeapon = info[2].split(" ");
	}
}
