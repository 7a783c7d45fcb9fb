/*
 * Checks the Unity helper classes on the Robolectric device that Host.startUnity sets up: how
 * PermissionUtil sorts the manifest's permissions, how BatteryUtil reads the level and sends
 * changes to Unity, and ApplicationInfo's version. tearDown ends battery receiving after each
 * test, so a receiver started in one test is stopped before the next.
 */
package com.belvolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.belvolio.batteryviewer.BatteryUtil;
import com.belvolio.permissioncheck.PermissionUtil;
import com.unity3d.player.UnityPlayer;

import jp.co.evrevan.applicationinfo.ApplicationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;

@RunWith(RobolectricTestRunner.class)
public class UnityHelpersTest {
	/**
	 * Listed in the manifest's order, because assertArrayEquals compares by position; the denied
	 * list below is ALL without its first entry.
	 */
	private static final String[] ALL = { Manifest.permission.INTERNET, "com.android.vending.BILLING",
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };
	private Activity activity;

	@Before
	public void setUp() {
		activity = Host.startUnity();
	}

	@After
	public void tearDown() {
		BatteryUtil.endBatteryInfoReceive();
	}

	private static Intent battery(int level, int status) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status);
	}

	@Test
	public void permissionsAreSplitIntoGrantedAndDenied() {
		assertArrayEquals(ALL, PermissionUtil.getApplicationPermissions());
		// With nothing granted, the answer is the single marker NON_GRANTED_PERMISSION, not an
		// empty array; the denied list and check use markers the same way.
		assertArrayEquals(new String[] { "NON_GRANTED_PERMISSION" }, PermissionUtil.getGrantedPermissions());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		assertArrayEquals(new String[] { Manifest.permission.INTERNET }, PermissionUtil.getGrantedPermissions());
		assertArrayEquals(new String[] { ALL[1], ALL[2], ALL[3] }, PermissionUtil.getDeniedPermission());
		// No denied permission has a rationale to show, so the user is taken to have refused.
		assertArrayEquals(new String[] { "USER_REJECTED" }, PermissionUtil.check());

		shadowOf(activity.getApplication()).grantPermissions(ALL);
		assertArrayEquals(new String[] { "NON_DENIED_PERMISSION" }, PermissionUtil.getDeniedPermission());
		assertArrayEquals(new String[] { "NON_REQUIRED_PERMISSION" }, PermissionUtil.check());
	}

	@Test
	public void batteryLevelIsReadFromTheStickyBroadcast() {
		assertEquals("FAILURE", BatteryUtil.getBatteryLevel());
		// Levels above 100 are expected to be capped, so 150 reads as 100.
		activity.sendStickyBroadcast(battery(150, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals("100", BatteryUtil.getBatteryLevel());
		activity.sendStickyBroadcast(battery(57, BatteryManager.BATTERY_STATUS_CHARGING));
		// While charging, the answer is CHARGING instead of the level.
		assertEquals("CHARGING", BatteryUtil.getBatteryLevel());
	}

	@Test
	public void batteryChangesAreSentToUnityUntilReceivingEnds() throws Exception {
		BatteryUtil.startBatteryInfoReceive("Battery", "OnLevel");
		activity.sendBroadcast(battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals("40", Host.awaitUnityMessage("OnLevel"));
		// A repeat of level 40 while discharging is expected to send nothing, and the charging
		// change sends CHARGING, not 41.
		activity.sendBroadcast(battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING));
		activity.sendBroadcast(battery(41, BatteryManager.BATTERY_STATUS_CHARGING));
		BatteryUtil.endBatteryInfoReceive();
		activity.sendBroadcast(battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Runs any delivery still queued, so the level-30 broadcast sent after
		// endBatteryInfoReceive would show up here if it still reached Unity.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(java.util.Arrays.asList("Battery.OnLevel(40)", "Battery.OnLevel(CHARGING)"), Host.unityMessages());
	}

	@Test
	public void bundleVersionComesFromTheManifest() {
		// The expected values are those the test app's manifest declares.
		assertEquals("1.0", ApplicationInfo.GetBundleVersion(UnityPlayer.currentActivity));
		assertEquals(1, ApplicationInfo.GetBundleVersionCode(UnityPlayer.currentActivity));
	}
}
