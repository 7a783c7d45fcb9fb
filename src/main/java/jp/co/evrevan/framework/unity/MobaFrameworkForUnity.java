/*
 * Exposes the payment and account library to a Unity game. Each public method forwards to the
 * MobaFrameworkLib held in lib. Results that arrive later go back through
 * UnityPlayer.UnitySendMessage to a GameObject named by the caller, with a fixed method name per
 * event and a string payload. CreateInstance must run first, because it builds lib from the given
 * configuration and installs a GooglePlayConnection. RequestProductInfo fills productInfos through
 * its callback, and GetProductInfo finds nothing until that has happened. Purchases and account
 * picking run in separate activities that get the stored configuration as Intent extras, while
 * restores and account checks each run on a new background thread.
 */
package jp.co.evrevan.framework.unity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Map;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.GooglePlayConnection;
import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.payment.FWBillingServiceException;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.FWPurchaseData;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRestore;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobaFrameworkForUnity {
	/**
	 * Set only by onProductRequestInfo inside RequestProductInfo, and replaced as a whole on each
	 * such callback. It stays null until then, and GetProductInfo treats null as nothing found.
	 */
	private Map<String, FWProductInfo> productInfos = null;
	private MobaFrameworkLib lib;

	/**
	 * These copies of the constructor arguments are forwarded as Intent extras by PaymentProduct
	 * and ShowAccountPicker, so the started activities receive the same configuration.
	 */
	private String _hostname = null;
	private String _version = null;
	private String _accessKey_crypto = null;
	private String _accessKey_iv = null;
	private String _sharedKey_crypto = null;
	private String _sharedKey_iv = null;
	private String _service = null;
	private String _accessGroup = null;
	private String _signature = null;
	private boolean _debug = false;

	private MobaFrameworkForUnity() {
	}

	private MobaFrameworkForUnity(Context context, String hostname, String version, String accessKey_crypto, String accessKey_iv, String sharedKey_crypto, String sharedKey_iv,
			String service, String accessGroup, String signature, boolean debug)
			throws MobaFrameworkException {
		super();
		Log.i("MFWU", "Call Constract");
		this._hostname = hostname;
		this._version = version;
		this._accessKey_crypto = accessKey_crypto;
		this._accessKey_iv = accessKey_iv;
		this._sharedKey_crypto = sharedKey_crypto;
		this._sharedKey_iv = sharedKey_iv;
		this._service = service;
		this._accessGroup = accessGroup;
		this._signature = signature;
		this._debug = debug;
		// lib must be assigned before the next call, because SwitchGooglePlayBillingConnection
		// returns without doing anything while lib is null.
		lib = MobaFrameworkLib.createInstance(context, hostname, version, accessKey_crypto, accessKey_iv, sharedKey_crypto, sharedKey_iv, service, accessGroup, signature, debug);
		SwitchGooglePlayBillingConnection();
	}

	/**
	 * Returns null instead of throwing when the library cannot be created, so callers must check
	 * for null before using any other method.
	 */
	public static MobaFrameworkForUnity CreateInstance(Context context, String hostname, String version, String accessKey_crypto, String accessKey_iv,
			String sharedKey_crypto, String sharedKey_iv, String service, String accessGroup, String signature, boolean debug) {
		Log.i("MFWU", "Call CreateInstance");
		try {
			return new MobaFrameworkForUnity(context, hostname, version, accessKey_crypto, accessKey_iv, sharedKey_crypto, sharedKey_iv, service, accessGroup, signature, debug);
		} catch (MobaFrameworkException e) {
			return null;
		}
	}

	public String GetUUID() {
		return lib.getUUID();
	}

	public String ResetUUID() {
		return lib.resetUUID();
	}

	public String GetLOCALE() {
		return lib.getLOCALE();
	}

	/**
	 * A MobaFrameworkException is reported as false, so false covers both a thrown error and a
	 * false result from the library.
	 */
	public boolean SetupBaseHostpath() {
		try {
			return lib.setupBaseHostPath();
		} catch (MobaFrameworkException e) {
			return false;
		}
	}

	public void SetBaseHostpath(String baseHostpath) {
		this.lib.setBaseHostPath(baseHostpath);
	}

	public String GetBaseHostpath() {
		return this.lib.getBaseHostPath();
	}

	public void AddFrameworkSite(String uuid) {
		lib.addFrameworkSite(uuid);
	}

	/**
	 * Serialises the access header map into one JSON object string, with each header name as a key
	 * and its value as a string, so Unity receives all headers in one value.
	 */
	public String MakeHeaders() {
		Map<String, String> map_headers = lib.getFrameworkConnection().makeAccessHeaders();
		return new JSONObject(map_headers).toString();
	}

	/**
	 * Returns false only if fetching the item list from the server throws. True means the product
	 * request was handed to the library, and the outcome arrives later as one of five
	 * UnitySendMessage calls on callbackObjectName.
	 */
	public boolean RequestProductInfo(String itemlist, final String callbackObjectName) {
		try {
			Map<String, FWProductInfo> prod_info = lib.pullItemListFromServer(itemlist);
			lib.requestProductInfo(prod_info, new ICallbackRequestProductInfo() {

				@Override
				public void onProductRequestNotId(ArrayList<FWProductInfo> notIdProducts) {
					// Only product ids are sent; for example, two products with ids a and b give
					// the payload ["a","b"].
					JSONArray json = new JSONArray();
					for (FWProductInfo info : notIdProducts) {
						json.put(info.productId);
					}
					UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestNotId", json.toString());
				}

				@Override
				public void onProductRequestInvalid(ArrayList<FWProductInfo> invalidProducts) {
					JSONArray json = new JSONArray();
					for (FWProductInfo info : invalidProducts) {
						json.put(info.productId);
					}
					UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestInvalid", json.toString());
				}

				@Override
				public void onProductRequestInfo(Map<String, FWProductInfo> validProducts) {
					// Stored before the message is sent, so a handler reacting to
					// onProductRequestInfo can already look products up through GetProductInfo.
					productInfos = validProducts;
					JSONArray json = new JSONArray();
					for (FWProductInfo info : productInfos.values()) {
						json.put(info.productId);
					}
					UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestInfo", json.toString());

				}

				@Override
				public void onProductRequestException(Exception e) {
					UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestException", e.getMessage());
				}

				@Override
				public void onBindServiceFailed(int errorNum) {
					// "" + errorNum sends the number as decimal text; for example, 3 becomes "3".
					UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestBindServiceFailed", "" + errorNum);
				}
			});
			return true;
		} catch (MobaFrameworkException e) {
			return false;
		}

	}

	/**
	 * Matches by suffix, not equality: with a stored id com.example.gem100, both "gem100" and
	 * "100" match. The first match in the map's iteration order wins, and null is returned when
	 * nothing matches or no product list has arrived.
	 */
	public FWProductInfo GetProductInfo(String productId) {
		if (this.productInfos == null)
			return null;
		for (FWProductInfo info : this.productInfos.values()) {
			if (info.productId.endsWith(productId)) {
				return info;
			}
		}
		return null;
	}

	public void UnbindGoogleService() {
		this.lib.unbindGoogleService(null);
	}

	public boolean IsMatchSignaturePackageName(String signature, String packageName) {
		// The library receives the arguments in the order packageName, then signature.
		return this.lib.isMatchSignaturePackageName(packageName, signature);
	}

	/**
	 * Starts IABProxyActivity from UnityPlayer.currentActivity and returns true once startActivity
	 * returns, without waiting for the purchase. The billing connection's class name and package
	 * name, and the current base host path, are sent alongside the stored configuration.
	 */
	public boolean PaymentProduct(FWProductInfo info, String callbackObjectName) {
		Intent intent = new Intent(UnityPlayer.currentActivity, IABProxyActivity.class);
		intent.putExtra("hostname", this._hostname);
		intent.putExtra("version", this._version);
		intent.putExtra("accessKey_crypto", this._accessKey_crypto);
		intent.putExtra("accessKey_iv", this._accessKey_iv);
		intent.putExtra("sharedKey_crypto", this._sharedKey_crypto);
		intent.putExtra("sharedKey_iv", this._sharedKey_iv);
		intent.putExtra("service", this._service);
		intent.putExtra("accessGroup", this._accessGroup);
		intent.putExtra("signature", this._signature);
		// info is passed as an Intent extra, so FWProductInfo has to be a Parcelable or
		// Serializable type for this call to compile.
		intent.putExtra("product", info);
		intent.putExtra("callbackObjectName", callbackObjectName);
		intent.putExtra("debugMode", this._debug);
		intent.putExtra("billingClass", this.lib.getGooglePlayConnection().getClass().getCanonicalName());
		intent.putExtra("billingPackageName", this.lib.getGooglePlayConnection().packageName);
		intent.putExtra("baseHostPath", this.lib.getBaseHostPath());
		Log.i("ForUnity", "start by currentActivity2");
		UnityPlayer.currentActivity.startActivity(intent);
		return true;
	}

	/**
	 * The library call runs on a new thread, so this method returns at once. The count arrives as
	 * onRestoreNum, with the number as decimal text.
	 */
	public void RestoreItemNum(final String callbackObjectName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					lib.restoreItemNum(new ICallbackRestorePaymentNum() {
						@Override
						public void onRestoreNum(int restoreNum) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreNum", String.valueOf(restoreNum));
						}

						@Override
						public void onException(Exception e) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePaymentNumException", e.getMessage());
						}

						@Override
						public void onBindServiceFailed(int errorNum) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreNumBindServiceFailed", "" + errorNum);
						}
					});
				} catch (FWBillingServiceException e) {
					// A billing exception thrown by the call itself goes to the same
					// onRestorePaymentNumException handler as one reported through the callback,
					// so Unity sees a single error path.
					UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePaymentNumException", e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Same as calling the two-argument form with force_restore set to false.
	 */
	public void RestorePayments(String callbackObjectName) {
		RestorePayments(callbackObjectName, false);
	}

	public void RestorePayments(final String callbackObjectName, boolean force_restore) {
		Log.i("RESTORE_DEBUGING", "FUNCTION START");
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.i("RESTORE_DEBUGING", "[ASYNC TASK]DO_IN_BACKGROUND");
				try {
					// Each boolean returned from these callbacks goes back to the library; here
					// the prepare, post and failure callbacks all return true.
					lib.restorePayments(new ICallbackRestore() {
						@Override
						public boolean onRestorePrepareRequest(FWPurchaseData purchaseData) {
							// The prepare and failure messages carry the purchase as JSON text,
							// while the post-request message carries an empty string.
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePrepareRequest", purchaseData.getJsonText());
							return true;
						}

						@Override
						public boolean onRestorePostRequest(FWPurchaseData purchaseData, MobaFrameworkData framework, FWHttpResponse httpResponse) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePostRequest", "");
							return true;
						}

						@Override
						public void onRestoreFinished() {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreFinished", "");
						}

						@Override
						public boolean onRestoreFailed(FWPurchaseData purchaseData, MobaFrameworkData framework, FWHttpResponse httpResponse) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreFailed", purchaseData.getJsonText());
							return true;
						}

						@Override
						public void onException(Exception e) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreException", e.getMessage());
						}

						@Override
						public void onBindServiceFailed(int errorNum) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreBindServiceFailed", "" + errorNum);
						}

					}, new ICallbackConsumePurchase() {

						@Override
						public void onConsumeSuccess() {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeSuccess", "");
						}

						@Override
						public void onConsumeFailed(int errorNum) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeFailed", String.valueOf(errorNum));
						}

						@Override
						public void onConsumeException(Exception e) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeException", e.getMessage());
						}

						@Override
						public void onBindServiceFailed(int errorNum) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeBindServiceFailed", "" + errorNum);
						}

					}, force_restore);
				} catch (FWBillingServiceException e) {
					// Exceptions thrown directly by restorePayments are only printed, so no
					// message reaches Unity for them, unlike failures reported through the
					// callbacks.
					e.printStackTrace();
				} catch (MobaFrameworkException e) {
					e.printStackTrace();
				}

			}
		}).start();
		// Logged as soon as the thread starts, usually before the restore has finished.
		Log.i("RESTORE_DEBUGING", "FUNCTION END");
	}

	/**
	 * Runs the single-product restore on a new thread and uses the same Unity message names as
	 * RestorePayments.
	 */
	public void RestoreProduct(final FWProductInfo product, final String callbackObjectName) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					lib.restoreProduct(product, new ICallbackRestore() {
						@Override
						public boolean onRestorePrepareRequest(FWPurchaseData purchaseData) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePrepareRequest", purchaseData.getJsonText());
							return true;
						}

						@Override
						public boolean onRestorePostRequest(FWPurchaseData purchaseData, MobaFrameworkData framework, FWHttpResponse httpResponse) {
							// Unlike RestorePayments, the post-request message carries the
							// purchase JSON, and the callback returns false to the library.
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePostRequest", purchaseData.getJsonText());
							return false;
						}

						@Override
						public void onRestoreFinished() {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreFinished", "");
						}

						@Override
						public boolean onRestoreFailed(FWPurchaseData purchaseData, MobaFrameworkData framework, FWHttpResponse httpResponse) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreFailed", purchaseData.getJsonText());
							return true;
						}

						@Override
						public void onException(Exception e) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreException", e.getMessage());
						}

						@Override
						public void onBindServiceFailed(int errorNum) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreBindServiceFailed", "" + errorNum);
						}

					}, new ICallbackConsumePurchase() {

						@Override
						public void onConsumeSuccess() {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeSuccess", "");
						}

						@Override
						public void onConsumeFailed(int errorNum) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeFailed", String.valueOf(errorNum));
						}

						@Override
						public void onConsumeException(Exception e) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeException", e.getMessage());
						}

						@Override
						public void onBindServiceFailed(int errorNum) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeBindServiceFailed", "" + errorNum);
						}

					});
				} catch (MobaFrameworkException e) {
				}
			}
		}).start();

	}

	/**
	 * Replaces the library's billing connection with a new GooglePlayConnection bound to lib. Does
	 * nothing when lib is null.
	 */
	public void SwitchGooglePlayBillingConnection() {
		if (lib == null)
			return;
		lib.setGooglePlayConnection(new GooglePlayConnection(lib));
	}

	/**
	 * Starts GoogleAccountPickerActivity with the stored credentials plus title and
	 * callbackObjectName. Unlike PaymentProduct, it sends no version, product, billing or base
	 * host path extras.
	 */
	public void ShowAccountPicker(String callbackObjectName, String title) {
		Log.i("ForUnity", "start by ShowAccountPicker");
		Intent intent = new Intent(UnityPlayer.currentActivity, GoogleAccountPickerActivity.class);
		intent.putExtra("hostname", this._hostname);
		intent.putExtra("accessKey_crypto", this._accessKey_crypto);
		intent.putExtra("accessKey_iv", this._accessKey_iv);
		intent.putExtra("sharedKey_crypto", this._sharedKey_crypto);
		intent.putExtra("sharedKey_iv", this._sharedKey_iv);
		intent.putExtra("service", this._service);
		intent.putExtra("accessGroup", this._accessGroup);
		intent.putExtra("signature", this._signature);
		intent.putExtra("callbackObjectName", callbackObjectName);
		intent.putExtra("debugMode", this._debug);
		intent.putExtra("title", title);
		Log.i("ForUnity", "start by GoogleAccountPickerActivity");
		UnityPlayer.currentActivity.startActivity(intent);
	}

	/**
	 * Sends one onAuthnationGoogleAccountByUUID message from a new thread. The payload is "1" when
	 * the returned data is enabled, otherwise its returnCode (a returnCode of 5 gives "5"), and
	 * "-999" when the library throws.
	 */
	public void AuthnationGoogleAccountByUUID(final String callbackObjectName, final String account) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MobaFrameworkData data = lib.authnationGoogleAccountByUUID(account);
					// 1 on success, otherwise the server's return code
					int result;
					if (data.isEnable)
						result = 1;
					else
						result = data.returnCode;
					UnityPlayer.UnitySendMessage(callbackObjectName, "onAuthnationGoogleAccountByUUID", "" + result);
				} catch (MobaFrameworkException e) {
					e.printStackTrace();
					// "" + -999 yields the string "-999", which marks the exception case for the
					// Unity handler.
					UnityPlayer.UnitySendMessage(callbackObjectName, "onAuthnationGoogleAccountByUUID", "" + -999);
				}
			}
		}).start();

	}

	/**
	 * Uses the same result encoding as AuthnationGoogleAccountByUUID, sent as
	 * onAuthnationUUIDByGoogleAccount.
	 */
	public void AuthnationUUIDByGooleAccount(final String callbackObjectName, final String account) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MobaFrameworkData data = lib.authnationUUIDByGooleAccount(account);
					// 1 on success, otherwise the server's return code
					int result;
					if (data.isEnable)
						result = 1;
					else
						result = data.returnCode;
					UnityPlayer.UnitySendMessage(callbackObjectName, "onAuthnationUUIDByGoogleAccount", "" + result);
				} catch (MobaFrameworkException e) {
					e.printStackTrace();
					UnityPlayer.UnitySendMessage(callbackObjectName, "onAuthnationUUIDByGoogleAccount", "" + -999);
				}
			}
		}).start();
	}

	public void IsRegistedGoogleAccountHandoverCode(final String callbackObjectName, final String account) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The library's int result is forwarded unchanged as decimal text; no exception is
				// caught here.
				int result = lib.isRegistedGoogleAccountHandoverCode(account);
				UnityPlayer.UnitySendMessage(callbackObjectName, "onIsRegistedGoogleAccountHandoverCode", "" + result);
			}
		}).start();

	}

	public void UnregistGoogleAccountHandover(final String callbackObjectName, final String account) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// As in IsRegistedGoogleAccountHandoverCode, the int result is sent unchanged as
				// decimal text from a new thread.
				int result = lib.unregistGoogleAccountHandover(account);
				UnityPlayer.UnitySendMessage(callbackObjectName, "onUnregistGoogleAccountHandover", "" + result);
			}
		}).start();
	}

	/**
	 * Builds a JSON object with the keys product_id, price, description and title from the
	 * matching fields and returns its string form, or null if any put throws JSONException.
	 */
	public static String FWProductInfoToJSON(FWProductInfo prod) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("product_id", prod.productId);
			json.put("price", prod.price);
			json.put("description", prod.description);
			json.put("title", prod.title);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json.toString();
	}

	/**
	 * Only the exact string "true" turns forced debug logging on; "TRUE", "1" or any other text
	 * turns it off. isEnable must not be null, because equals is called on it.
	 */
	public void SetDebugLog(String isEnable) {
		if (isEnable.equals("true"))
			DLog.setForceDebugLog(true);
		else
			DLog.setForceDebugLog(false);
	}
}
