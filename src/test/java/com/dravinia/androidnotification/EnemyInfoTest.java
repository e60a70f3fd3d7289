/*
 * Checks that EnemyInfo splits a comma-separated spec into the id, the two space-separated rates
 * and the space-separated weak weapons, and that a spec missing fields throws.
 */
package com.dravinia.androidnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EnemyInfoTest{
	@Test
	public void parsesIdRatesAndWeakWeapons(){
		EnemyInfo enemy = new EnemyInfo("7,20 10.5,WeaponAA WeaponBB,3");
		assertEquals(7, enemy.id);
		assertEquals(20f, enemy.damageRate, 0);
		assertEquals(10.5f, enemy.destroyRate, 0);
		assertArrayEquals(new String[]{"WeaponAA", "WeaponBB"}, enemy.weakWeapon);
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new EnemyInfo("7,20,WeaponAA"));
	}
}
