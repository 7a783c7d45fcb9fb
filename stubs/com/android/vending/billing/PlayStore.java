/*
 * Stand-in for the Google Play Store's billing service, which is a host and not part of this
 * library. It answers from the catalogue it is given and answers unpaid: nothing is owned, the
 * purchase screen is always cancelled and there is nothing to consume. Registering it with the
 * device (service intent and binder) is the host's setup.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	protected final Context context;
	/** What it sells, by product id: {price, title, description}. */
	protected final JSONObject catalogue;

	public PlayStore(Context context, JSONObject catalogue) {
		this.context = context;
		this.catalogue = catalogue;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject product = catalogue.optJSONObject(sku);
			if (product != null) {
				try {
					details.add(new JSONObject(product.toString()).put("productId", sku).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	/** Nothing is owned. */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	/** The purchase screen for a product it sells. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (!catalogue.has(sku)) {
			bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return bundle;
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** Nothing is owned, so nothing can be consumed. */
	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	/**
	 * What the purchase screen answers for the product last asked for: the user cancels.
	 */
	public Instrumentation.ActivityResult answerPurchaseScreen() {
		return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
	}
}
