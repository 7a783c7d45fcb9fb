/*
 * Runs one Google Play purchase for Unity. onCreate rebuilds a MobaFrameworkLib from intent
 * extras, installs a GooglePlayConnection whose class is named at runtime, and starts billing for
 * the FWProductInfo it was passed. Each billing callback is forwarded to the Unity object named by
 * callbackObjectName through UnitySendMessage, as JSON, a response code or an empty string.
 * Failure callbacks close the activity. The purchase result arrives in onActivityResult, which
 * hands it to the library on a new thread and finishes at once. onDestroy unbinds the Google
 * service whenever the library was created.
 */
package jp.co.evrevan.framework.unity;

import java.lang.reflect.Constructor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.GooglePlayConnection;
import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.FWPurchaseData;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackPaymentProduct;
import jp.co.evrevan.framework.payment.ICallbackStartBilling;
import jp.co.evrevan.framework.payment.StartBillingActivity;

public class IABProxyActivity extends StartBillingActivity
{
	/** ライブラリ */
	private MobaFrameworkLib lib = null;

	/**
	 * Unity GameObject name for every message sent by this activity and its callbacks; it is set
	 * in onCreate.
	 */
	private String callbackObjectName;

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the newer intent only; the extras that onCreate already read are not reloaded.
		setIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("DEBUGLOG", "Get Intent");
		final Intent i = getIntent();

		Log.i("DEBUGLOG", "Load hostname");
		String hostname = i.getExtras().getString("hostname");
		// Unlike the account picker, this activity also reads a version extra and passes it to
		// createInstance right after hostname.
		String version = i.getExtras().getString("version");
		Log.i("DEBUGLOG", "Loaded hostname : " + hostname + " / " + version);

		Log.i("DEBUGLOG", "Load accessKey_crypto");
		String accessKey_crypto = i.getExtras().getString("accessKey_crypto");
		Log.i("DEBUGLOG", "Load accessKey_iv");
		String accessKey_iv = i.getExtras().getString("accessKey_iv");

		Log.i("DEBUGLOG", "Load sharedKey_crypto");
		String sharedKey_crypto = i.getExtras().getString("sharedKey_crypto");
		Log.i("DEBUGLOG", "Load sharedKey_iv");
		String sharedKey_iv = i.getExtras().getString("sharedKey_iv");

		Log.i("DEBUGLOG", "Load service");
		String service = i.getExtras().getString("service");

		Log.i("DEBUGLOG", "Load accessGroup");
		String accessGroup = i.getExtras().getString("accessGroup");

		Log.i("DEBUGLOG", "Load signature");
		String signature = i.getExtras().getString("signature");

		Log.i("DEBUGLOG", "Load callbackObjectName");
		callbackObjectName = i.getExtras().getString("callbackObjectName");

		boolean debugMode = i.getExtras().getBoolean("debugMode");

		// billingClass must name a GooglePlayConnection subclass with a public constructor taking
		// MobaFrameworkLib; billingPackageName is copied into that object's packageName field.
		String billingClass = i.getExtras().getString("billingClass");
		String billingPackageName = i.getExtras().getString("billingPackageName");

		String baseHostPath = i.getExtras().getString("baseHostPath");
		Log.i("DEBUGLOG", "Load baseHostPath:" + baseHostPath);

		Log.i("DEBUGLOG", "Load product");
		// The product arrives as a Parcelable extra and is the item startBillingByProduct buys.
		FWProductInfo product = i.getExtras().getParcelable("product");

		try {
			lib = MobaFrameworkLib.createInstance(this,
					hostname,
					version,
					accessKey_crypto,
					accessKey_iv,
					sharedKey_crypto,
					sharedKey_iv,
					service,
					accessGroup,
					signature,
					debugMode);
			// The base host path is set before billing starts, so the later library calls run with
			// it already in place.
			lib.setBaseHostPath(baseHostPath);

			// 課金プロキシの作成
			try {
				// Class.forName resolves the class at runtime; getConstructor finds only public
				// constructors, so a class without a public one throws NoSuchMethodException here.
				Constructor<?> ct = Class.forName(billingClass).getConstructor(MobaFrameworkLib.class);
				// A class that does not extend GooglePlayConnection fails this cast with
				// ClassCastException, which is caught below.
				GooglePlayConnection gp = (GooglePlayConnection)ct.newInstance(lib);
				gp.packageName = billingPackageName;

				lib.setGooglePlayConnection(gp);
			}
			catch (Exception e) {
				e.printStackTrace();
				// Every reflection failure is reported to Unity through the same message name used
				// by the billing onException callback.
				UnityPlayer.UnitySendMessage(callbackObjectName, "onStartBillingException", e.getMessage());
				finish();
			}

			// Of these callbacks, only onSuccess leaves the activity open, so the purchase
			// screen's result can still reach onActivityResult.
			lib.startBillingByProduct(this, product, new ICallbackStartBilling() {
				@Override
				public void onSuccess(FWProductInfo product) {
					// 購入処理開始成功
					String data = MobaFrameworkForUnity.FWProductInfoToJSON(product);
					UnityPlayer.UnitySendMessage(callbackObjectName, "onStartBillingSuccess", data);
				}

				@Override
				public void onItemAlreadyOwnerd(FWProductInfo product) {
					// 既に所持済のアイテム
					String data = MobaFrameworkForUnity.FWProductInfoToJSON(product);
					UnityPlayer.UnitySendMessage(callbackObjectName, "onStartBillingItemAlreadyOwnerd", data);
					finish();
				}

				@Override
				public void onException(FWProductInfo product, Exception e) {
					// 例外が発生
					UnityPlayer.UnitySendMessage(callbackObjectName, "onStartBillingException", e.getMessage());
					finish();
				}

				@Override
				public void onIsPurchaseFailed(FWProductInfo product, MobaFrameworkData res, FWHttpResponse response) {
					// Builds the JSON by string concatenation; for example, returnCode 500,
					// message NG and HTTP code 200 give {"result": {"code": "500",
					// "message":"NG"}, "response": {"code": "200"}, "error": ""}.
					String data ="{\"result\": {\"code\": \""
							+res.returnCode+"\", \"message\":\""+res.message+"\"},"
							+" \"response\": {\"code\": \""+response.code+"\"}, \"error\": \"\"}";
					UnityPlayer.UnitySendMessage(callbackObjectName, "onIsPurchaseFailed", data);
					finish();
				}

				@Override
				public void onBindServiceFailed(int response) {
					// サービス接続失敗
					UnityPlayer.UnitySendMessage(callbackObjectName, "onStartBillingBindServiceFailed", ""+response);
					finish();
				}

			});
		} catch (MobaFrameworkException e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The library call runs on a new thread instead of the UI thread; the thread captures
		// requestCode, resultCode and data, which are never reassigned.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Takes two callback sets: the first for the purchase transaction steps, the
					// second for consuming the bought item.
					lib.onActivityResultByBilling(requestCode, resultCode, data, new ICallbackPaymentProduct(){
						@Override
						public void onPaymentTransactionPurchasedRequestFailed(
								FWPurchaseData product,
								MobaFrameworkData res,
								FWHttpResponse response) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onPaymentTransactionPurchasedRequestFailed", "");
						}

						@Override
						public boolean onPaymentTransactionPurchasedPrepareRequest(FWPurchaseData purchase) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onPaymentTransactionPurchasedPrepareRequest", "");
							// This handler and the post-request handler both return true after
							// sending Unity an empty-payload message.
							return true;
						}

						@Override
						public boolean onPaymentTransactionPurchasedPostRequest(
								FWPurchaseData product,
								MobaFrameworkData res,
								FWHttpResponse response) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onPaymentTransactionPurchasedPostRequest", "");
							return true;
						}

						@Override
						public void onPaymentTransactionPurchasedFinished(FWPurchaseData product, MobaFrameworkData res) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onPaymentTransactionPurchasedFinished", "");
						}

						@Override
						public void onPaymentTransactionCancel() {
							// 購入処理キャンセル
							UnityPlayer.UnitySendMessage(callbackObjectName, "onPaymentTransactionCancel", "");
						}
					}, new ICallbackConsumePurchase(){
						@Override
						public void onConsumeSuccess() {
							// アイテムの消費完了
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeSuccess", "");
						}

						@Override
						public void onConsumeFailed(int response) {
							// アイテムの消費失敗
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeFailed", String.valueOf(response));
						}

						@Override
						public void onConsumeException(Exception e) {
							// 例外が発生しました。
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeException", e.getMessage());
						}

						@Override
						public void onBindServiceFailed(int response) {
							// サービス接続失敗
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeBindServiceFailed", ""+response);
						}

					});
				} catch (MobaFrameworkException e) {
					// A library exception here is only printed, and Unity gets no message for it.
					e.printStackTrace();
				}
			}
		});
		thread.start();

		// The activity finishes right after starting the thread and does not wait for it to
		// complete.
		finish();
	}

	@Override
	protected void onDestroy() {
		DLog.debug("IABProxyActivity destroy");
		// ライブラリの生成に失敗した場合は未接続
		if (lib != null) {
			lib.unbindGoogleService(null);
		}
		super.onDestroy();
	}
}
