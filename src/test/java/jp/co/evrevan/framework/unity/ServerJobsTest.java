/*
 * Runs the facade's server and billing jobs against a local GameServer and a PlayStore installed
 * in the host, checking the Unity messages and server calls each job produces. Before each test,
 * setUp starts the server with a four-item catalogue, builds the facade with plain keys pointed at
 * its login URL and requires SetupBaseHostpath to succeed; tearDown stops the server. The server
 * and store overlap only in part: coin100 and sword are in both, potion only on the server, shield
 * only in the store, and item 4 has an empty product id. ShadowLog is cleared before steps whose
 * messages are counted or awaited afresh.
 */
package jp.co.evrevan.framework.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.billing.PlayStore;

import gameserver.GameServer;

import java.util.Arrays;
import java.util.List;

import jp.co.evrevan.framework.Keys;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import example.Host;

/**
 * The facade's jobs against the stand-in game server and Play Store.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private static final String OBJECT = "Game";
	private Activity activity;
	private GameServer server;
	private JSONObject catalogue;
	private MobaFrameworkForUnity unity;

	@Before
	public void setUp() throws Exception {
		activity = Host.startUnity();
		// This object is shared with the server, so a test that removes keys changes what the
		// server lists. Item 1 is consumable ("0"), item 2 non-consumable ("1"), item 3 has no
		// flag and the server treats it as "0".
		catalogue = new JSONObject()
				.put("1", new JSONObject("{id: '1', product_id: 'coin100', name: 'Coins', nonconsumable: '0'}"))
				.put("2", new JSONObject("{id: '2', product_id: 'sword', name: 'Sword', nonconsumable: '1'}"))
				.put("3", new JSONObject("{id: '3', product_id: 'potion', name: 'Potion'}"))
				.put("4", new JSONObject("{id: '4', product_id: '', name: 'Gift'}"));
		server = new GameServer(Keys.ACCESS_KEY, catalogue);
		server.start();
		unity = MobaFrameworkForUnity.CreateInstance(activity, server.loginUrl(), "1.0", Keys.ACCESS_KEY, "", Keys.SHARED_KEY, "",
				"service", "group", "", false);
		// SetupBaseHostpath asks the login URL, which answers with the server's "/game" base URL;
		// the later jobs are sent there.
		assertTrue(unity.SetupBaseHostpath());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private PlayStore unpaidStore() throws Exception {
		// The plain PlayStore owns nothing and cancels every purchase screen.
		return install(new PlayStore(activity, storeCatalogue()));
	}

	private PaidPlayStore paidStore() throws Exception {
		return install(new PaidPlayStore(activity, storeCatalogue()));
	}

	private static JSONObject storeCatalogue() throws Exception {
		// Keyed by product id, unlike the server's catalogue, which is keyed by list key.
		return new JSONObject().put("coin100", new JSONObject("{price: '¥120', title: 'Coins', description: 'A bag'}"))
				.put("sword", new JSONObject("{price: '¥500', title: 'Sword', description: 'Sharp'}"))
				.put("shield", new JSONObject("{price: '¥300', title: 'Shield', description: 'Round'}"));
	}

	/**
	 * Generic, so each caller gets back the subclass it passed in.
	 */
	private <T extends PlayStore> T install(T store) {
		Host.installPlayStore(activity, store);
		return store;
	}

	private static String product(String productId) {
		// The product JSON that the tests expect in onStartBillingSuccess: only the product id is
		// filled and the other fields are empty.
		return "{\"product_id\":\"" + productId + "\",\"price\":\"\",\"description\":\"\",\"title\":\"\"}";
	}

	/** Buys the product through PaymentProduct and returns the proxy activity. */
	private IABProxyActivity pay(String productId, String expectedStart) throws Exception {
		jp.co.evrevan.framework.payment.FWProductInfo info = new jp.co.evrevan.framework.payment.FWProductInfo();
		// productId is the only field PaymentProduct needs here.
		info.productId = productId;
		assertTrue(unity.PaymentProduct(info, OBJECT));
		IABProxyActivity proxy = Host.startedActivity(IABProxyActivity.class);
		// The caller names the callback that ends the start, which may be success or a stop such
		// as an owned item or a refused purchase.
		Host.awaitUnityMessage(expectedStart);
		return proxy;
	}

	private static List<String> messages() {
		return Host.unityMessages();
	}

	@Test
	public void setupBaseHostpathTakesTheBaseHostFromTheLoginServer() {
		assertEquals(server.baseUrl(), unity.GetBaseHostpath());
	}

	@Test
	public void requestProductInfoJoinsTheServersItemsWithTheStoresDetails() throws Exception {
		unpaidStore();
		assertTrue(unity.RequestProductInfo("item", OBJECT));
		// Asked again before the store is bound: both requests are answered.
		assertTrue(unity.RequestProductInfo("item", "Shop"));
		Host.awaitUnityMessage("onProductRequestInfo");
		// Both game objects that asked get an answer.
		assertTrue(messages().toString().contains(OBJECT + ".onProductRequestInfo("));
		assertTrue(messages().toString().contains("Shop.onProductRequestInfo("));
		// Item 4's empty product id is reported as missing an id. Potion is sold by the server but
		// not described by the store, so it is reported as invalid.
		assertEquals("[\"\"]", Host.awaitUnityMessage("onProductRequestNotId"));
		assertEquals("[\"potion\"]", Host.awaitUnityMessage("onProductRequestInvalid"));
		assertEquals("¥500", unity.GetProductInfo("sword").price);
		assertEquals("Sword", unity.GetProductInfo("sword").name);
		// An invalid product is still known to the facade, but with an empty price.
		assertEquals("", unity.GetProductInfo("potion").price);
	}

	@Test
	public void requestProductInfoAnswersAnEmptyListWhenTheServerSellsNothing() throws Exception {
		unpaidStore();
		for (String key : new String[] { "1", "2", "3", "4" }) {
			// Emptying the shared catalogue leaves the server's item list empty, and the facade
			// then answers "[]".
			catalogue.remove(key);
		}
		assertTrue(unity.RequestProductInfo("item", OBJECT));
		assertEquals("[]", Host.awaitUnityMessage("onProductRequestInfo"));
	}

	@Test
	public void paymentProductIsCancelledByTheUnpaidStore() throws Exception {
		PlayStore store = unpaidStore();
		IABProxyActivity proxy = pay("coin100", "onStartBillingSuccess");
		assertEquals(product("coin100"), Host.awaitUnityMessage("onStartBillingSuccess"));
		Host.answerPurchaseScreen(proxy, store);
		Host.awaitUnityMessage("onPaymentTransactionCancel");
		assertTrue(proxy.isFinishing());
		// Only the purchase check reached the server; a cancelled screen posts no payment.
		assertEquals(Arrays.asList("payment_ispurchase"), server.calls());
	}

	@Test
	public void paidPurchaseIsPostedThenConsumedThenFinished() throws Exception {
		PaidPlayStore store = paidStore();
		Host.answerPurchaseScreen(pay("coin100", "onStartBillingSuccess"), store);
		Host.awaitUnityMessage("onPaymentTransactionPurchasedFinished");
		// The full order: billing start, prepare, post to the server, consume, finish.
		assertEquals(Arrays.asList("Game.onStartBillingSuccess(" + product("coin100") + ")",
				"Game.onPaymentTransactionPurchasedPrepareRequest()", "Game.onPaymentTransactionPurchasedPostRequest()",
				"Game.onConsumeSuccess()", "Game.onPaymentTransactionPurchasedFinished()"), messages());
		assertEquals(Arrays.asList("payment_ispurchase", "payment_paymentgoogle"), server.calls());
		// coin100 is consumable, so it was consumed after posting and nothing stays owned.
		assertTrue(store.ownedTokens().isEmpty());
	}

	@Test
	public void paymentProductStopsForAnOwnedItemOrARefusedPurchase() throws Exception {
		PaidPlayStore store = paidStore();
		store.own("sword");
		// Owning the sword before paying stops the purchase at the already-owned callback.
		pay("sword", "onStartBillingItemAlreadyOwnerd");

		// The store sells the shield, but the server does not.
		pay("shield", "onIsPurchaseFailed");
		JSONObject failure = new JSONObject(Host.awaitUnityMessage("onIsPurchaseFailed"));
		// The failure carries the server's own error code in "result". It also carries HTTP 200 in
		// "response", because the server answers errors with status 200.
		assertEquals(String.valueOf(GameServer.ERROR_NOT_SOLD), failure.getJSONObject("result").getString("code"));
		assertEquals("200", failure.getJSONObject("response").getString("code"));
		// Neither stopped purchase got as far as starting billing.
		assertFalse(messages().toString().contains("onStartBillingSuccess"));
	}

	@Test
	public void restoreRecordsNonConsumablesAndSkipsThemUnlessForced() throws Exception {
		PaidPlayStore store = paidStore();
		store.own("coin100");
		store.own("sword");
		unity.RestoreItemNum(OBJECT);
		assertEquals("2", Host.awaitUnityMessage("onRestoreNum"));

		// A restore without force prepares both purchases but consumes only coin100. The sword is
		// non-consumable and stays owned.
		assertEquals(2, restore(false));
		assertEquals(1, count("onConsumeSuccess"));
		assertEquals(Arrays.asList("token-sword"), store.ownedTokens());
		unity.RestoreItemNum(OBJECT);
		// After the restore the count is 0, although the sword is still owned in the store.
		assertEquals("0", Host.awaitUnityMessage("onRestoreNum"));

		assertEquals(0, restore(false));
		// The next restore skips the recorded sword unless forced; forcing prepares it once again.
		assertEquals(1, restore(true));
	}

	/** Restores, waits for the end and returns how many purchases it prepared. */
	private int restore(boolean force) throws Exception {
		// Clearing the log makes count see only this restore's messages.
		ShadowLog.clear();
		unity.RestorePayments(OBJECT, force);
		Host.awaitUnityMessage("onRestoreFinished");
		return count("onRestorePrepareRequest");
	}

	@Test
	public void restoreProductPostsOnlyThatProduct() throws Exception {
		PaidPlayStore store = paidStore();
		store.own("coin100");
		store.own("sword");
		jp.co.evrevan.framework.payment.FWProductInfo sword = new jp.co.evrevan.framework.payment.FWProductInfo();
		sword.productId = "sword";
		unity.RestoreProduct(sword, OBJECT);
		// Its post-request callback stops the restore once the purchase is posted.
		assertEquals("sword", new JSONObject(Host.awaitUnityMessage("onRestorePostRequest")).getString("productId"));
		// Only the sword is prepared, and its post is the only server call: there is no purchase
		// check.
		assertEquals(1, count("onRestorePrepareRequest"));
		assertEquals(Arrays.asList("payment_paymentgoogle"), server.calls());
	}

	@Test
	public void googleAccountIsLinkedCheckedAndUnlinked() throws Exception {
		String account = "player@example.com";
		unity.AuthnationUUIDByGooleAccount(OBJECT, account);
		// Before any link exists, the server answers ERROR_NOT_LINKED.
		assertEquals(String.valueOf(GameServer.ERROR_NOT_LINKED), Host.awaitUnityMessage("onAuthnationUUIDByGoogleAccount"));

		// The log is cleared before callbacks already seen above are awaited again.
		ShadowLog.clear();
		// This links the account to the current UUID on the server; the check and the lookup after
		// it then answer "1".
		unity.AuthnationGoogleAccountByUUID(OBJECT, account);
		assertEquals("1", Host.awaitUnityMessage("onAuthnationGoogleAccountByUUID"));
		unity.IsRegistedGoogleAccountHandoverCode(OBJECT, account);
		assertEquals("1", Host.awaitUnityMessage("onIsRegistedGoogleAccountHandoverCode"));
		unity.AuthnationUUIDByGooleAccount(OBJECT, account);
		assertEquals("1", Host.awaitUnityMessage("onAuthnationUUIDByGoogleAccount"));
		unity.UnregistGoogleAccountHandover(OBJECT, account);
		// Unlinking sends "0". Afterwards both the check and a second unlink get ERROR_NOT_LINKED.
		assertEquals("0", Host.awaitUnityMessage("onUnregistGoogleAccountHandover"));

		ShadowLog.clear();
		unity.IsRegistedGoogleAccountHandoverCode(OBJECT, account);
		assertEquals(String.valueOf(GameServer.ERROR_NOT_LINKED), Host.awaitUnityMessage("onIsRegistedGoogleAccountHandoverCode"));
		unity.UnregistGoogleAccountHandover(OBJECT, account);
		assertEquals(String.valueOf(GameServer.ERROR_NOT_LINKED), Host.awaitUnityMessage("onUnregistGoogleAccountHandover"));
	}

	private static int count(String method) {
		int n = 0;
		for (String message : messages()) {
			// Matching ".method(" counts only that exact callback name, not a name that merely
			// starts with it.
			if (message.contains("." + method + "(")) {
				n++;
			}
		}
		return n;
	}
}
