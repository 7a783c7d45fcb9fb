/*
 * Runs the plug-in's Unity entry points once, in the order a game would. Host.startUnity sets up
 * the device, a GameServer with two items is started, and a PlayStore pricing only coin100 is
 * installed. Each Unity call is followed by Host.awaitUnityMessage, which runs the main looper for
 * up to ten seconds and throws an AssertionError if the answer never comes, so a missing callback
 * fails the run. At the end every message Unity received is printed and the server is stopped.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.android.vending.billing.PlayStore;
import com.belvolio.batteryviewer.BatteryUtil;
import com.belvolio.permissioncheck.PermissionUtil;

import gameserver.GameServer;

import java.util.Arrays;

import jp.co.evrevan.applicationinfo.ApplicationInfo;
import jp.co.evrevan.framework.unity.IABProxyActivity;
import jp.co.evrevan.framework.unity.MobaFrameworkForUnity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: calls the plug-in as a game would, against the stand-in game server and
 * Play Store, and prints every message Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * The same key goes to the GameServer and to CreateInstance, so both sides share it.
	 */
	static final String ACCESS_KEY = "0123456789abcdef";
	/**
	 * Name of the Unity object that answers go to; each is logged as Game.method(argument).
	 */
	static final String OBJECT = "Game";

	@Test
	public void run() throws Exception {
		Activity activity = Host.startUnity();
		GameServer server = new GameServer(ACCESS_KEY, new JSONObject()
				.put("1", new JSONObject("{id: '1', product_id: 'coin100', name: '100 coins', icon: 'coin.png', message: 'Thanks!', nonconsumable: '0'}"))
				.put("2", new JSONObject("{id: '2', product_id: 'sword', name: 'Sword', icon: 'sword.png', message: 'Enjoy!', nonconsumable: '1'}")));
		// The server is started before CreateInstance, which is given its login URL.
		server.start();
		PlayStore store = new PlayStore(activity, new JSONObject().put("coin100", new JSONObject("{price: '¥120', title: '100 coins', description: 'A bag of coins'}")));
		Host.installPlayStore(activity, store);

		MobaFrameworkForUnity unity = MobaFrameworkForUnity.CreateInstance(activity, server.loginUrl(), "1.0",
				ACCESS_KEY, "", "shared-key", "", "example", "group", "", false);
		System.out.println("UUID: " + unity.GetUUID());
		System.out.println("SetupBaseHostpath: " + unity.SetupBaseHostpath() + " -> " + unity.GetBaseHostpath());
		System.out.println("MakeHeaders: " + unity.MakeHeaders());

		// The store does not sell the sword.
		unity.RequestProductInfo("item", OBJECT);
		Host.awaitUnityMessage("onProductRequestInfo");
		System.out.println("GetProductInfo: " + MobaFrameworkForUnity.FWProductInfoToJSON(unity.GetProductInfo("coin100")));

		unity.PaymentProduct(unity.GetProductInfo("coin100"), OBJECT);
		// Reads the intent that Unity's activity started last, so it must come after
		// PaymentProduct.
		IABProxyActivity proxy = Host.startedActivity(IABProxyActivity.class);
		Host.awaitUnityMessage("onStartBillingSuccess");
		// answerPurchaseScreen uses the proxy's last intent-sender request, so it waits until
		// billing has started the purchase screen; the run then expects a cancel.
		Host.answerPurchaseScreen(proxy, store);
		Host.awaitUnityMessage("onPaymentTransactionCancel");

		unity.RestorePayments(OBJECT);
		// awaitUnityMessage matches any message received so far, so awaiting a method twice would
		// return its first answer; each await here names a different method.
		Host.awaitUnityMessage("onRestoreFinished");
		unity.RestoreItemNum(OBJECT);
		Host.awaitUnityMessage("onRestoreNum");

		String account = "player@example.com";
		unity.AuthnationGoogleAccountByUUID(OBJECT, account);
		Host.awaitUnityMessage("onAuthnationGoogleAccountByUUID");
		unity.IsRegistedGoogleAccountHandoverCode(OBJECT, account);
		Host.awaitUnityMessage("onIsRegistedGoogleAccountHandoverCode");
		unity.AuthnationUUIDByGooleAccount(OBJECT, account);
		Host.awaitUnityMessage("onAuthnationUUIDByGoogleAccount");
		unity.UnregistGoogleAccountHandover(OBJECT, account);
		Host.awaitUnityMessage("onUnregistGoogleAccountHandover");

		// The device reports its battery.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
		// getBatteryLevel answers FAILURE when there has been no battery broadcast, as
		// UnityHelpersTest checks, so the sticky broadcast is sent first.
		System.out.println("Battery: " + BatteryUtil.getBatteryLevel());
		System.out.println("Permissions: " + Arrays.toString(PermissionUtil.getApplicationPermissions())
				+ ", denied: " + Arrays.toString(PermissionUtil.getDeniedPermission()));
		System.out.println("Bundle version: " + ApplicationInfo.GetBundleVersion(activity) + " (" + ApplicationInfo.GetBundleVersionCode(activity) + ")");

		System.out.println("Unity received:");
		for (String message : Host.unityMessages()) {
			System.out.println("  " + message);
		}
		server.stop();
	}
}
