/*
 * Wraps a purchase JSON string, keeping both the raw text and a parsed JSONObject. If parsing
 * fails the error is only printed and the object stays empty, so each accessor returns its opt
 * default: "" for strings and 0 for purchaseState.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.DLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入時に取得できる JSON を管理します。
 */
public class FWPurchaseData {
	/**
	 * Starts empty so the accessors never see null after a parse failure.
	 */
	private JSONObject purchaseDataJson = new JSONObject();
	private String purchaseDataTextOrignal;

	public FWPurchaseData(String pruchaseData) {
		this.purchaseDataTextOrignal = pruchaseData;

		try {
			this.purchaseDataJson = new JSONObject(this.purchaseDataTextOrignal);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注文ID
	 */
	public String orderId() {
		return this.purchaseDataJson.optString("orderId");
	}

	/**
	 * アプリのパッケージ名
	 */
	public String packageName() {
		return this.purchaseDataJson.optString("packageName");
	}

	public String productId() {
		return this.purchaseDataJson.optString("productId");
	}

	/**
	 * optString turns a numeric value into its decimal text.
	 */
	public String purchaseTime() {
		return this.purchaseDataJson.optString("purchaseTime");
	}

	public int purchaseState() {
		return this.purchaseDataJson.optInt("purchaseState");
	}

	public String developerPayload() {
		return this.purchaseDataJson.optString("developerPayload");
	}

	public String purchaseToken() {
		return this.purchaseDataJson.optString("purchaseToken");
	}

	/**
	 * Re-serialized from the parsed object, so key order and spacing may differ from the input.
	 */
	public String getJsonText() {
		return this.purchaseDataJson.toString();
	}

	/**
	 * Returns the input exactly as given, for callers that need the unchanged text.
	 */
	public String getPurchaseJsonText() {
		return this.purchaseDataTextOrignal;
	}

	public void debugInfo() {
		DLog.debug("purchase infomation: ");
		DLog.debug("  orderId: " + orderId());
		DLog.debug("  packageName: " + packageName());
		DLog.debug("  productId: " + productId());
		DLog.debug("  purchaseTime: " + purchaseTime());
		DLog.debug("  purchaseStage: " + purchaseState());
		DLog.debug("  developerPayload: " + developerPayload());
		DLog.debug("  purchasetoken: " + purchaseToken());
	}
}
