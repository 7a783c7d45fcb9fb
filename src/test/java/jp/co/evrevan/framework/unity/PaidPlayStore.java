/*
 * PlayStore subclass for the tests that sells. getBuyIntent records the SKU asked for, and
 * answerPurchaseScreen then answers OK with purchase data for that SKU, which makes it owned. An
 * owned purchase stays in the map until consumePurchase removes its token. getPurchases appends
 * every owned purchase to the lists it returns, so restores and owned-item checks see them.
 */
package jp.co.evrevan.framework.unity;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayStore;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONObject;

/**
 * The stand-in store made paid, for the tests alone: its purchase screen buys, and what is
 * bought is owned until it is consumed.
 */
class PaidPlayStore extends PlayStore {
	/** Purchase data by purchase token. */
	private final Map<String, String> owned = new ConcurrentSkipListMap<String, String>();
	/**
	 * Written by getBuyIntent and read by answerPurchaseScreen in a later call; volatile so a
	 * write on one thread is seen on another.
	 */
	private volatile String askedSku;

	PaidPlayStore(Context context, JSONObject catalogue) {
		super(context, catalogue);
	}

	String own(String sku) throws Exception {
		// The token comes from the SKU, e.g. "sword" gives "token-sword", so owning one SKU twice
		// replaces its entry instead of adding a second.
		String token = "token-" + sku;
		String data = new JSONObject().put("orderId", "order-" + sku).put("packageName", context.getPackageName()).put("productId", sku)
				.put("purchaseTime", 1).put("purchaseState", 0).put("developerPayload", "").put("purchaseToken", token).toString();
		owned.put(token, data);
		return data;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// The superclass returns empty lists with RESULT_OK. Data and a fixed "signature" string
		// are appended together, so each index pairs one purchase with one signature.
		Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
		for (String data : owned.values()) {
			bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(data);
			bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("signature");
		}
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		askedSku = sku;
		return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Removing the token means a second consume of the same token gives RESULT_ITEM_NOT_OWNED.
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	@Override
	public Instrumentation.ActivityResult answerPurchaseScreen() {
		try {
			// own() runs as the screen answers, so the bought item is owned from then on and must
			// be consumed to leave the map.
			Intent result = new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", own(askedSku))
					.putExtra("INAPP_DATA_SIGNATURE", "signature");
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, result);
		} catch (Exception e) {
			// own throws a checked exception, which this override cannot declare, so it is
			// wrapped.
			throw new IllegalStateException(e);
		}
	}

	ArrayList<String> ownedTokens() {
		// A copy of the keys in sorted order, since ConcurrentSkipListMap keeps its keys sorted,
		// so tests can compare it with a list.
		return new ArrayList<String>(owned.keySet());
	}
}
