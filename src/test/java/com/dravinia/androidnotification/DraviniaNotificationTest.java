/*
 * Drives the plug-in the way Unity does under Robolectric. Each test calls startService, runs
 * ProdIntentService's work by hand on a thread, and then reads three things: the plug-in's static
 * state, the notifications posted to the shadow NotificationManager, and the string stopService
 * returns. The state is static on DraviniaNotification, EnemyInfo and ProdIntentService, so each
 * start overwrites the previous run, and every worker a test starts is joined before the test
 * returns.
 */
package com.dravinia.androidnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraviniaNotificationTest{
	/**
	 * Every start passes this table, and the tests match notification texts against these words;
	 * for example, sendNotification(2) posts "attack" with "Title" as its title.
	 */
	static final String[] MESSAGE = {"top", "kill", "attack", "low", "dead", "-", "Title"};
	DraviniaNotification plugin = new DraviniaNotification();

	@Before
	public void setUp(){
		// Creating the stub activity sets UnityPlayer.currentActivity, which manager() reads.
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	}

	/**
	 * Each enemyInfo entry is "id,damageRate destroyRate,weak weapons,encounter rate", the same
	 * format EnemyInfoTest parses.
	 */
	void start(int[] weaponNum, int interval, double maxprod, double speed, double prod, float energy, float damage, boolean isTwoParamater, String... enemyInfo){
		plugin.startService(weaponNum, interval, maxprod, speed, prod, energy, damage, isTwoParamater, enemyInfo, MESSAGE);
	}

	NotificationManager manager(){
		return (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Lets tests count how often a message was posted.
	 */
	List<String> posted(){
		List<String> texts = new ArrayList<String>();
		for(Notification n : shadowOf(manager()).getAllNotifications())
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return texts;
	}

	// Stops the run as Unity does and waits for the worker to see it.
	String stop(Thread worker) throws InterruptedException{
		String result = plugin.stopService();
		// The two-second timeout turns a worker that never sees the stop into a failed assertion
		// instead of a hung suite.
		worker.join(2000);
		assertFalse(worker.isAlive());
		return result;
	}

	@Test
	public void startServiceStoresTheRunAndStartsTheService(){
		// Seeds a stale log so the test can see startService clear it.
		EnemyInfo.log = ",old";
		int[] weapons = {1, 2, 3, 4};
		start(weapons, 5, 0, 1, 0, 20, 1, true, "1,0 0,WeaponAA,9");
		// The second start replaces the first run, so its encounter rates 2, 3 and 5 become the
		// running totals 2, 5 and 10, with 10 as the total.
		start(weapons, 5, 0, 1, 0, 20, 1, true, "1,0 0,WeaponAA,2", "2,0 0,WeaponBB,3", "3,0 0,WeaponCC,5");

		assertArrayEquals(weapons, DraviniaNotification.weaponNum);
		// The plug-in must keep its own copy of the weapon counts.
		assertNotSame(weapons, DraviniaNotification.weaponNum);
		assertEquals(5, DraviniaNotification.interval);
		assertEquals(20f, DraviniaNotification.energy, 0);
		assertTrue(DraviniaNotification.isTwoParamater);
		assertArrayEquals(new float[]{2, 5, 10}, EnemyInfo.encountRate, 0);
		assertEquals(10f, EnemyInfo.totalEncountRate, 0);
		assertEquals("", EnemyInfo.log);
		// Robolectric only records the start request, whose component must name ProdIntentService.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ProdIntentService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void stopServiceEndsTheRunAndReturnsItsResult() throws Exception{
		// With prod 5, speed 1 and an interval of 100, about one second of work leaves prod at 6
		// and makes no top notification due.
		start(new int[]{1, 2, 3, 4}, 100, 0, 1, 5, 20, 1, false, "1,0 0,WeaponAA,1");
		Thread worker = PluginExample.startProdIntentService();
		Thread.sleep(1500);
		plugin.sendNotification(0);
		// Raises every sent flag so the test can check that stopService lowers them again.
		ProdIntentService.isTopProdSended = ProdIntentService.isEnergySended = true;
		ProdIntentService.isDeadSended = ProdIntentService.isEnemySended = true;

		// The expected result holds the weapon counts joined by "|", the values 6.0, 1.0 and 6.0
		// from one tick, and energy 20.0; stopService also removes the notification posted above.
		assertEquals("1,1|2|3|4,6.0,1.0,6.0,20.0", stop(worker));
		assertEquals(0, shadowOf(manager()).size());
		assertFalse(ProdIntentService.isTopProdSended || ProdIntentService.isEnergySended);
		assertFalse(ProdIntentService.isDeadSended || ProdIntentService.isEnemySended);
	}

	@Test
	public void sendNotificationPostsTheMessageWithTheAppIcon(){
		start(new int[]{0, 0, 0, 0}, 5, 0, 1, 0, 20, 1, false, "1,0 0,WeaponAA,1");
		plugin.sendNotification(2);

		assertEquals(1, shadowOf(manager()).size());
		Notification n = shadowOf(manager()).getAllNotifications().get(0);
		assertEquals("attack", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		int icon = RuntimeEnvironment.getApplication().getApplicationInfo().icon;
		assertEquals("app_icon", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(icon));
		assertEquals(icon, n.getSmallIcon().getResId());
		// Auto-cancel removes the notification once it is tapped, and the tap opens Unity's
		// activity.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerNativeActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void trendGrowsEachSecondAndTopTrendIsSentOnceAfterTheInterval() throws Exception{
		// Traced with speed 2 from prod 1: after one tick prod is 3, sumprod 2 and maxprod 3;
		// after three ticks prod is 7 and sumprod 6, the 2-second interval has passed, and "top"
		// has been posted exactly once.
		start(new int[]{9, 9, 9, 9}, 2, 0, 2, 1, 20, 1, false, "1,0 0,WeaponAA,1");
		Thread worker = PluginExample.startProdIntentService();
		Thread.sleep(1500);
		assertEquals(3.0, DraviniaNotification.prod, 0);
		assertEquals(2.0, DraviniaNotification.sumprod, 0);
		assertEquals(3.0, DraviniaNotification.maxprod, 0);
		assertFalse(posted().contains("top"));

		Thread.sleep(2000);
		assertEquals(7.0, DraviniaNotification.prod, 0);
		assertEquals(6.0, DraviniaNotification.sumprod, 0);
		assertEquals(7.0, DraviniaNotification.maxprod, 0);
		assertEquals(1, Collections.frequency(posted(), "top"));
		stop(worker);
	}

	@Test
	public void energyDrainsToZeroWithOneLowAndOneDeadNotification() throws Exception{
		// Energy 17 loses damage 6 each tick (11, then 5, then 0 rather than -1) while prod grows
		// by speed 1 to 3; the worker then ends on its own, having posted "low" once and "dead"
		// once.
		start(new int[]{9, 9, 9, 9}, 100, 100, 1, 0, 17, 6, true, "1,0 0,WeaponAA,1");
		Thread worker = PluginExample.startProdIntentService();
		worker.join(5000);

		assertFalse(worker.isAlive());
		assertEquals(0f, DraviniaNotification.energy, 0);
		assertEquals(3.0, DraviniaNotification.prod, 0);
		List<String> posted = posted();
		assertEquals(1, Collections.frequency(posted, "low"));
		assertEquals(1, Collections.frequency(posted, "dead"));
		plugin.stopService();
	}

	@Test
	public void enemyIsKilledByTheFirstKnownWeakWeaponWithAmmo() throws Exception{
		// WeaponXX matches no weapon and WeaponAA's slot holds 0, so kills can only use WeaponBB's
		// 3; the number of kills is therefore read back from the ammo that remains.
		start(new int[]{0, 3, 0, 0}, 1, 1000, 0, 0, 20, 1, false, "7,0 0,WeaponXX WeaponAA WeaponBB,1");
		Thread worker = PluginExample.startProdIntentService();
		Thread.sleep(2500);
		List<String> posted = posted();
		String result = stop(worker);

		int kills = 3 - DraviniaNotification.weaponNum[1];
		assertTrue(kills > 0);
		assertEquals(0, DraviniaNotification.weaponNum[0]);
		assertEquals(kills, Collections.frequency(posted, "kill"));
		// Each kill appends ",7|0 0|1" to the log; the char array of length kills becomes that
		// many copies of it.
		assertEquals(new String(new char[kills]).replace("\0", ",7|0 0|1"), EnemyInfo.log);
		// The result ends with energy 20.0 followed by the log.
		assertTrue(result.endsWith(",20.0" + EnemyInfo.log));
	}

	@Test
	public void enemyWithNoWeakWeaponLeftAttacks() throws Exception{
		// Two-parameter mode: half the energy and half the prod are lost.
		start(new int[]{0, 0, 0, 0}, 1, 1000, 0, 100, 80, 0, true, "7,50 50,WeaponAA,1");
		Thread worker = PluginExample.startProdIntentService();
		Thread.sleep(2500);
		assertEquals(1, Collections.frequency(posted(), "attack"));
		stop(worker);
		// At damage rate 50, energy 80 loses 40 and prod 100 loses 50; because every attack cuts
		// both by the same fraction, the ratio check below holds however many attacks occur.
		assertTrue(EnemyInfo.log.startsWith(",7|40.0 50.0|0"));
		assertEquals(80 / DraviniaNotification.energy, 100 / DraviniaNotification.prod, 0);

		// One parameter: energy is left alone.
		start(new int[]{0, 0, 0, 0}, 1, 1000, 0, 100, 80, 0, false, "7,50 50,WeaponAA,1");
		worker = PluginExample.startProdIntentService();
		Thread.sleep(2500);
		stop(worker);
		// Here the log records 0 energy lost, and prod can only fall further from 50.
		assertTrue(EnemyInfo.log.startsWith(",7|0 50.0|0"));
		assertEquals(80f, DraviniaNotification.energy, 0);
		assertTrue(DraviniaNotification.prod <= 50);
	}
}
