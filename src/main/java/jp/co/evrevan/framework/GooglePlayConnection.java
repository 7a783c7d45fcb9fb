/*
 * Connects an app to the Google Play in-app billing service and to the framework's own payment
 * server, covering product lookup, purchase start, purchase result handling, restore and
 * consumption. Each call to the billing service is wrapped in an IRunnableBillingService and
 * passed to execServiceFunciton. That method runs the task at once when the service is connected,
 * or binds first and runs it from onServiceConnected. The binding state (billingService,
 * billingServiceConn, bindPending, bindCallback) is shared between callers and the
 * ServiceConnection and is guarded by syncBindLockObject. Purchases are posted with their
 * signature to the payment server, and its "nonconsumable" flag decides whether a purchase is
 * consumed through the service or recorded as finished in a private SharedPreferences file that
 * restore reads to skip tokens already handled.
 */
package jp.co.evrevan.framework;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.payment.FWBillingServiceException;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.FWPurchaseData;
import jp.co.evrevan.framework.payment.GooglePlayInAppBillingService;
import jp.co.evrevan.framework.payment.ICallbackConnection;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackGetPurchases;
import jp.co.evrevan.framework.payment.ICallbackPaymentProduct;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRestore;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;
import jp.co.evrevan.framework.payment.ICallbackStartBilling;
import jp.co.evrevan.framework.payment.IGooglePlayBillingService;
import jp.co.evrevan.framework.payment.StartBillingActivity;
import jp.co.evrevan.framework.util.FrameworkUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public methods report through callback interfaces rather than return values. A callback can
 * run later, on the thread that delivers service connection events or on a worker thread, so
 * callers must not expect results to be ready when these methods return.
 */
public class GooglePlayConnection {
	/**
	 * Bundle keys and the purchase type passed to and read from the billing service; the string
	 * values must match what the service uses, while the constant names are only local.
	 */
	public static final String TYPE_INAPP = "inapp";
	public static final String RESPONCE_KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_KEY_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_KEY_INAPP_PURCHASE_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String RESPONSE_KEY_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * Key of the product detail JSON strings in a getSkuDetails response, read by
	 * requestProductInfo.
	 */
	public static final String RESPONSE_KEY_DETAIL_LIST = "DETAILS_LIST"; 

	/**
	 * Result code key, read from service response Bundles and from the purchase result Intent.
	 */
	public static final String RESPONSE_KEY_RESULT_CODE = "RESPONSE_CODE";

	/**
	 * Key under which requestProductInfo passes its product id list to getSkuDetails.
	 */
	public static final String REQUEST_KEY_ITEM_LIST = "ITEM_ID_LIST";
	
	/**
	 * Supplies the package name, the Context used for binding and preferences, and the connection
	 * used for payment server requests.
	 */
	private MobaFrameworkLib parent;	
	/**
	 * Created lazily by the first bindService call through createBillingService and then kept; its
	 * isConnected state decides whether execServiceFunciton runs a task directly or binds first.
	 */
	private IGooglePlayBillingService billingService;
	/**
	 * Written only from onServiceConnected, from the isBillingSupported check; stays false until
	 * the first connection completes.
	 */
	private boolean canBilling;
	/**
	 * Guards the binding fields and the connect and disconnect transitions. execServiceFunciton
	 * also holds it while a task runs on an already connected service, so long tasks there delay
	 * binding and unbinding.
	 */
	private Object syncBindLockObject = new Object();
	
	/**
	 * Receives the result of the current bind attempt. It starts as a do-nothing callback so the
	 * ServiceConnection never calls a null, and bindService replaces it, or chains onto it while a
	 * bind is pending.
	 */
	private ICallbackConnection bindCallback = new CallbackConnectionNull(); 
	/**
	 * Set by unbindService and called only from onServiceDisconnected.
	 */
	private ICallbackConnection unbindCallback = new CallbackConnectionNull();
	
	/**
	 * Set each time bindService starts a new attempt, and cleared by unbindService or by an
	 * exception during the attempt; unbindService needs it to release the binding.
	 */
	private ServiceConnection billingServiceConn;
	// True from a successful context.bindService until onServiceConnected or unbindService.
	private boolean bindPending = false;
	
	/**
	 * Set once from the parent and handed to the billing service when it is created.
	 */
	public String packageName = "";
	
	public GooglePlayConnection(MobaFrameworkLib parent) {
		this.parent = parent;
		packageName = parent.getPackageName();
	}
	
	/**
	 * Factory that subclasses can override to supply another IGooglePlayBillingService;
	 * bindService calls it only while billingService is null.
	 */
	protected IGooglePlayBillingService createBillingService() {
		return new GooglePlayInAppBillingService(3, packageName);
	}
	
	/**
	 * サービスとの接続を開始・済みの場合は何もせずリターン 
	 * 結果はコールバックメソッドで通知される
	 */
	public void bindService(ICallbackConnection connectionCallback) {
		// A null callback is replaced by a do-nothing one.
		ICallbackConnection callback = (connectionCallback != null) ? connectionCallback : new CallbackConnectionNull();

		// The wrapper is created once and reused across binds; only the Android binding is redone
		// after unbindService.
		if(billingService == null) {
			billingService = createBillingService();
		}

		DLog.debug("start bindService");
		billingService.debugInfo();
		
		// The checks and Context.bindService below all run under the lock, so a concurrent call
		// sees bindPending set before it could start a second binding.
		synchronized (syncBindLockObject) {
			// While a bind is pending, the earlier callback hears about the connection as well, and
			// no second binding is made.
			bindCallback = bindPending ? new CallbackConnectionPair(bindCallback, callback) : callback;

			// When the service is already connected, this returns without calling any callback, so
			// the callback stored above is never used. execServiceFunciton only calls this method
			// when the service is not connected. A pending bind reports to the callback stored above.
			if((billingService.isConnected() == true) || bindPending) {
				return;
			}
			
			try {
				// A new ServiceConnection is made for each attempt. Android calls its two methods
				// on the main thread, and both take the same lock as bindService.
				billingServiceConn = new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
						// A lost connection marks the wrapper disconnected, so the next
						// execServiceFunciton call binds again. Only the callback registered by
						// unbindService hears of it, not bindCallback.
						synchronized (syncBindLockObject) {
							DLog.info("disconnect billing service");
							billingService.disconnect();						
							unbindCallback.onServiceDisconnected();						
						}
					}
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						synchronized (syncBindLockObject) {
							// Clearing bindPending and connecting under the lock means a caller
							// that enters bindService after this point finds the service connected
							// and returns at once.
							bindPending = false;
							billingService.connect(service);
							DLog.info("connect billing service");
						}

						// The support check and the callbacks run after the lock is released, so a
						// task queued by execServiceFunciton runs without holding it. Example:
						// when isBillingSupported returns BILLING_RESPONSE_RESULT_OK, canBilling
						// becomes true and onServiceConnected runs the queued task; any other code
						// goes to onServiceConnectFailed, which execServiceFunciton hands to
						// onFailed.
						try {
							int response = billingService.isBillingSupported(TYPE_INAPP);
							canBilling = (response == MobaFrameworkLib.BILLING_RESPONSE_RESULT_OK);
							DLog.debug("is billing: " + canBilling);
							if(canBilling == true) {
								bindCallback.onServiceConnected();
							} else {
								bindCallback.onServiceConnectFailed(response);
							}
						} catch (RemoteException eRemote) {
							eRemote.printStackTrace();
							canBilling = false;
							bindCallback.onServiceException(eRemote);
						}
					}				
				};

				Context context = parent.getContext();
				
				// Both pre-checks report through bindCallback and return without binding.
				// bindPending stays false, so the next call starts again from the beginning.
				if(billingService.isInstalledRAM(context) == false) {
					bindCallback.onServiceConnectFailed(MobaFrameworkLib.BILLING_RESPONSE_NOT_INSTALLED_RAM);
					return;
				}
				
				if(billingService.verifyRAMFingerPrint(context) == false) {
					bindCallback.onServiceConnectFailed(MobaFrameworkLib.BILLING_RESPONSE_VERIFY_RAM_FAILED);				
					return;
				}
				
				Intent intent = billingService.getIntent();
				// The service intent must resolve to at least one service; otherwise the caller
				// gets BILLING_RESPONSE_RESULT_FW_INTENT_NULL and no bind is made.
				if((context.getPackageManager().queryIntentServices(intent, 0) != null) && (context.getPackageManager().queryIntentServices(intent, 0).isEmpty() != true)) {
					DLog.debug("conn intent " + intent);
					// A true result means onServiceConnected will deliver the outcome to
					// bindCallback later; this method itself returns without calling a callback.
					bindPending = context.bindService(intent, billingServiceConn , Context.BIND_AUTO_CREATE);					
				} else {
					DLog.error("empty intent " + intent);
					bindCallback.onServiceConnectFailed(MobaFrameworkLib.BILLING_RESPONSE_RESULT_FW_INTENT_NULL);
				}
			} catch(Exception eException) {
				// An exception while preparing the bind drops the new connection object and resets
				// the wrapper's connection, and the stored callback gets onServiceException.
				eException.printStackTrace();
				billingServiceConn = null;
				billingService.disconnect();
				
				bindCallback.onServiceException(eException);
			}
		}
	}

	/**
	 * 切断時のコールバックを登録する
	 * サービスが非接続状態の場合は接続を解除する
	 */
	public void unbindService(ICallbackConnection connectionCallback) {
		// The callback is replaced outside the lock, even when no unbinding happens below, so it
		// also receives later onServiceDisconnected events.
		unbindCallback = (connectionCallback != null) ? connectionCallback : new CallbackConnectionNull();

		DLog.info("unbind play service");
		
		synchronized(syncBindLockObject) {
			// Unbinding happens only when the service is not connected and a connection object
			// exists; with a live connection the call just registers the callback. Exceptions from
			// Context.unbindService, such as for a connection that never bound, are ignored.
			if(((billingService == null) || (billingService.isConnected() == false)) && (billingServiceConn != null)) {
				try {
					Context context = parent.getContext();
					context.unbindService(billingServiceConn);
				} catch (Exception eException) {
				}
				
				// Clearing both fields lets the next bindService start a fresh binding instead of
				// waiting on the old one.
				billingServiceConn = null;
				bindPending = false;
			}
		}
	}
	
	/**
	 * Unit of work for execServiceFunciton: run receives a connected service, onFrameworkException
	 * gets exceptions thrown by run or raised while binding, and onFailed gets a bind result code.
	 */
	public interface IRunnableBillingService {
		public void run(IGooglePlayBillingService billingService) throws MobaFrameworkException;
		public void onFrameworkException(Exception eException);
		public void onFailed(int resultCode);
	}
	/**
	 * サービスと切断状態の場合は自動的に接続を行い 正常接続された場合コールバックを呼び出す
	 */
	public void execServiceFunciton(IRunnableBillingService callback) {
		DLog.debug("start execServiceFunction");
		
		final IRunnableBillingService f_callback = callback;
				
		if(f_callback == null) {
			return;
		}
		
		// Only MobaFrameworkException from run is caught and turned into onFrameworkException;
		// other runtime exceptions reach the caller.
		synchronized (syncBindLockObject) {
			if((billingService != null) && (billingService.isConnected() == true)) {
				try {
					DLog.debug("execServiceFunciton run");
					f_callback.run(billingService);
				} catch (MobaFrameworkException eException) {
					eException.printStackTrace();
					f_callback.onFrameworkException(eException);
				}
			} else {
				// The callback maps bind events onto the task: on connection it runs against the
				// billingService field, an exception goes to onFrameworkException and a failed
				// check to onFailed. A disconnection is only logged.
				bindService(new ICallbackConnection() {
					@Override
					public void onServiceDisconnected() {
						DLog.debug("execServiceFunciton onServiceDisconnected");
					}					
					@Override
					public void onServiceConnected() {
						DLog.debug("execServiceFunciton onServiceConnected");

						try {
							f_callback.run(billingService);
						} catch (MobaFrameworkException eException) {
							eException.printStackTrace();
							f_callback.onFrameworkException(eException);
						}
					}					
					@Override
					public void onServiceException(Exception eException) {
						f_callback.onFrameworkException(eException);
					}
					@Override
					public void onServiceConnectFailed(int resultCode) {
						f_callback.onFailed(resultCode);
					}				
				});
			}
		}
	}
	/**
	 * 課金が可能かを返す
	 */
	public boolean canBilling() {
		return canBilling;
	}

	/**
	 * サーバからアイテムリストを取得する
	 */
	public Map<String, FWProductInfo> pullItemListFromServer(String paymentType) throws MobaFrameworkException {
		Map<String, Object> postParam = new HashMap<String, Object>();
		postParam.put("type", paymentType);
		FWHttpResponse response = new FWHttpResponse();
		
		byte[] responseData = parent.getFrameworkConnection().requestGet("payment", "itemlist", postParam, response);
		
		MobaFrameworkData retData = new MobaFrameworkData(responseData);
		if(retData.isEnable == true) {
			JSONObject retDataJson = retData.returnDataJson;
			
			JSONObject jsonList = retDataJson.optJSONObject("list");
			Map<String, FWProductInfo> itemList = new HashMap<String, FWProductInfo>();
			
			// The result is keyed by the server's list keys, not by product ids. Fields missing
			// from an item become empty strings through optString. A missing or empty list gives
			// an empty map.
			JSONArray itemIds = (jsonList != null) ? jsonList.names() : null;
			int itemCount = (itemIds != null) ? itemIds.length() : 0;
			for(int indx = 0; indx < itemCount; ++indx) {
				String uniqueID = itemIds.optString(indx);				
				JSONObject jsonItem = jsonList.optJSONObject(uniqueID);
				
				if(jsonItem != null) {
					FWProductInfo productInfo = new FWProductInfo();
					
					productInfo.id = jsonItem.optString("id");
					productInfo.productId = jsonItem.optString("product_id");
					productInfo.name = jsonItem.optString("name");						
					
					productInfo.icon = jsonItem.optString("icon");
					productInfo.message = jsonItem.optString("message");
					
					itemList.put(uniqueID, productInfo);
				}
			}
			
			return itemList;
		}
		
		return null;
	}

	/**
	 * サーバに登録された課金アイテムのproduct_idとBillingServiceより取得した情報を関連つけて返す
	 */
	public void requestProductInfo(Map<String, FWProductInfo> item_list, ICallbackRequestProductInfo callback) throws FWBillingServiceException {
		DLog.debug("start requestProductInfo");
		if(callback == null) {
			throw new FWBillingServiceException(3);
		}
		
		final Map<String, FWProductInfo> f_item_list = item_list;
		final ICallbackRequestProductInfo f_callback = callback;
		
		final Map<String, FWProductInfo> return_list = new HashMap<String, FWProductInfo>(); 
				
		// A null or empty map gets an empty result synchronously, before any bind.
		if((f_item_list == null) || (f_item_list.size() == 0)) {
			f_callback.onProductRequestInfo(return_list);
		} else {
			final ArrayList<String> idlist = new ArrayList<String>();
			
			final ArrayList<FWProductInfo> nullidlist = new ArrayList<FWProductInfo>();
			for(Map.Entry<String, FWProductInfo> eachitem : f_item_list.entrySet()) {
				String productID = eachitem.getValue().productId;
				if(FrameworkUtility.empty(productID) == true) {
					nullidlist.add(eachitem.getValue().clone());
				} else {
					DLog.debug("add product id: " + productID);
					idlist.add(productID);
				}
			}
			
			// The map handed over here is empty. Items that had no product id are not reported
			// through onProductRequestNotId in this case.
			if(idlist.size() == 0) {
				f_callback.onProductRequestInfo(return_list);
			} else {
				if(nullidlist.size() > 0) {
					f_callback.onProductRequestNotId(nullidlist);
				}
				
				execServiceFunciton(new IRunnableBillingService() {
					@Override
					public void run(IGooglePlayBillingService billingService) throws FWBillingServiceException {
						Bundle param = new Bundle();
						param.putStringArrayList(REQUEST_KEY_ITEM_LIST, idlist);
						
						try {
							Bundle responseBundle = billingService.getSkuDetails(TYPE_INAPP, param);						
							// A non-OK result code throws code 103, which execServiceFunciton
							// passes to onProductRequestException.
							GooglePlayConnection.validateBillingBundle(responseBundle);
							
							ArrayList<String> detailsList = responseBundle.getStringArrayList(RESPONSE_KEY_DETAIL_LIST);
							
							// Details are indexed by their productId field. Entries that fail to
							// parse are skipped, and a later entry with the same productId
							// replaces an earlier one.
							Map<String, JSONObject> outMap = new HashMap<String, JSONObject>();
							for(String eachDetail : detailsList) {
								JSONObject detailJson = null;
								try {
									detailJson = new JSONObject(eachDetail);
									outMap.put(detailJson.optString("productId"), detailJson);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							// Example: items k1 with p1, k2 with p2 and k3 with no id, and the
							// store returns only p1. k3 was already reported through
							// onProductRequestNotId; onProductRequestInvalid then gets the k2
							// entry, and onProductRequestInfo gets all three keys with price,
							// title and description set only on k1.
							ArrayList<FWProductInfo> invalidProductList = new ArrayList<FWProductInfo>();
							
							for(Map.Entry<String, FWProductInfo> eachitem : f_item_list.entrySet()) {
								// Cloning leaves the caller's map unchanged. The result keeps the
								// caller's keys, and the invalid list holds the same objects that
								// are in the result.
								FWProductInfo productInfo = eachitem.getValue().clone();
								return_list.put(eachitem.getKey(), productInfo);
								
								if(FrameworkUtility.empty(productInfo.productId) == false) {
									JSONObject billingInfoJson = outMap.get(productInfo.productId);
									if(billingInfoJson == null) {
										invalidProductList.add(productInfo);
									} else {
										productInfo.price = billingInfoJson.optString("price");
										productInfo.title = billingInfoJson.optString("title");
										productInfo.description = billingInfoJson.optString("description");
									}
								}
							}
							
							if(invalidProductList.size() > 0) {
								f_callback.onProductRequestInvalid(invalidProductList);
							}
							
							f_callback.onProductRequestInfo(return_list);
						} catch (RemoteException eRemote) {
							eRemote.printStackTrace();
							// A remote failure becomes code 102 and ends in
							// onProductRequestException, with no onProductRequestInfo call.
							throw new FWBillingServiceException(102, Error.ERROR_MSG.get(102), eRemote);
						}						
					}
					
					@Override
					public void onFrameworkException(Exception eException) {
						f_callback.onProductRequestException(eException);
					}

					@Override
					public void onFailed(int resultCode) {
						f_callback.onBindServiceFailed(resultCode);
					}				
				});
			}
		}
	}
	/**
	 * Starts a purchase only when the store lists no purchased entry for the same product id.
	 * Otherwise onItemAlreadyOwnerd is called and nothing else happens. The check reads only the
	 * purchase data list, which getPurchaseList merges over all pages.
	 */
	public void startBillingByProduct(final StartBillingActivity activity, final FWProductInfo productInfo, ICallbackStartBilling callback) {
		final ICallbackStartBilling f_callback = callback;	
		final FWProductInfo f_productInfo = productInfo;
		
		try {
			getPurchaseList(new ICallbackGetPurchases() {
				@Override
				public void onSuccess(Map<String, ArrayList<String>> resultMap) {
					ArrayList<String> purchasedDataList = resultMap.get(RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
					for(String eachData : purchasedDataList) {
						FWPurchaseData purchaseData = new FWPurchaseData(eachData);
						
						purchaseData.debugInfo();
						
						// Only entries in PURCHASE_STATE_PURCHASED count as owned; other states
						// for the same product still let the purchase start.
						if(purchaseData.productId().equals(f_productInfo.productId) && (purchaseData.purchaseState() == MobaFrameworkLib.PURCHASE_STATE_PURCHASED)) {
							f_callback.onItemAlreadyOwnerd(f_productInfo);
							return;
						}
					}
					
					_startBillingByProduct(activity, f_productInfo, f_callback);
				}
				
				@Override
				public void onException(Exception eException) {
					f_callback.onException(f_productInfo, eException);
				}
				
				@Override
				public void onBindServiceFailed(int resultCode) {
					f_callback.onBindServiceFailed(resultCode);
				}
			}, RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
		
		} catch (FWBillingServiceException eException) {
			eException.printStackTrace();
			f_callback.onException(f_productInfo, eException);
		}
	}
	/**
	 * Runs the server check and the buy intent request from an AsyncTask background thread; a null
	 * callback is replaced by a do-nothing one.
	 */
	private void _startBillingByProduct(final StartBillingActivity activity, final FWProductInfo productInfo, ICallbackStartBilling callback) {
		final ICallbackStartBilling f_callback = (callback != null) ? callback : new CallbackStartBillingNull(); 
		
	 	final FWProductInfo	f_productInfo = productInfo;
		
		DLog.debug("start BillingByProduct: " + f_productInfo.productId);
		DLog.printStackTrace();

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					// The payment server is asked first with the product id. If its response is
					// not enabled, onIsPurchaseFailed ends the flow before the store is contacted.
					Map<String, Object> isPurchasePostData = new HashMap<String, Object>();
					isPurchasePostData.put("product_id", f_productInfo.productId);
					FWHttpResponse response = new FWHttpResponse();
					
					byte[] responseData = parent.getFrameworkConnection().requestPost("payment", "ispurchase", isPurchasePostData, response);
					
					MobaFrameworkData retData = new MobaFrameworkData(responseData);
					if(retData.isEnable == false) {
						f_callback.onIsPurchaseFailed(f_productInfo, retData, response);
						return null;
					}
				} catch (MobaFrameworkException eException) {
					f_callback.onException(f_productInfo, eException);
					return null;
				}
				
				// This is called from the background thread, so a task on a connected service runs
				// there, while one that has to bind first runs from onServiceConnected.
				execServiceFunciton(new IRunnableBillingService() {
					@Override
					public void run(IGooglePlayBillingService billingService) throws MobaFrameworkException {
						DLog.debug("intent BUY_INTENT to service");
						DLog.debug("activity: " + activity);
						DLog.debug("  isPaused: " + activity.paused());
						DLog.debug("  isDestroyed: " + activity.destroyed());
						
						// A destroyed activity cannot start the purchase screen, so the task
						// returns without calling any callback.
						if(activity.destroyed()) {
							DLog.debug("activity is destroyed");
							return;
						}

						// The payload is derived from the current time in milliseconds and sent
						// with the buy request.
						String developerPayload = FrameworkUtility.digestMD5String(System.currentTimeMillis());
						
						try {
							Bundle billingIntentBundle = billingService.getBuyIntent(f_productInfo.productId, TYPE_INAPP, developerPayload);
							int response = billingIntentBundle.getInt(RESPONSE_KEY_RESULT_CODE);
							
							DLog.debug("billing response code: " + response + " item:" + f_productInfo.productId);
							
							// 7: 既に所有済みのアイテム
							if(response == MobaFrameworkLib.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
								f_callback.onItemAlreadyOwnerd(f_productInfo);
								return;
							}
							
							// Already owned is checked before validation, so it reaches
							// onItemAlreadyOwnerd instead of becoming code 103. Every other non-OK
							// code throws here and ends in onException.
							GooglePlayConnection.validateBillingBundle(billingIntentBundle);
							PendingIntent pendingIntent = billingIntentBundle.getParcelable("BUY_INTENT");

							// The request code is the one onActivityResultByBilling checks, so the
							// activity has to forward its result there. onSuccess below means the
							// purchase screen was launched, not that payment finished.
							activity.startIntentSenderForResult(pendingIntent.getIntentSender(), MobaFrameworkLib.FRAMEWORK_BILLING_ON_ACTIVITY_RESULT_CODE, new Intent(), 0, 0, 0);

							f_callback.onSuccess(f_productInfo);
						} catch (RemoteException e) {
							e.printStackTrace();
							// Remote failures map to code 102 and send failures to 104, and both
							// are reported through onException.
							throw new FWBillingServiceException(102, e);
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
							throw new FWBillingServiceException(104, e);
						}
					}
					
					@Override
					public void onFrameworkException(Exception eException) {
						f_callback.onException(f_productInfo, eException);
					}

					@Override
					public void onFailed(int resultCode) {
						f_callback.onBindServiceFailed(resultCode);
					}				
				});

				return null;
			}
		}.execute();
	}
	/**
	 * ActivityResultの処理を実行するメソッド
	 * true で処理が正常に終了されたことを意味します。
	 */
	public boolean onActivityResultByBilling(int requestCode, int resultCode, Intent data, ICallbackPaymentProduct paymentCallback, ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		if(requestCode != MobaFrameworkLib.FRAMEWORK_BILLING_ON_ACTIVITY_RESULT_CODE) {
			return true;
		}
		
		DLog.debug("result code: " + resultCode + " request code: " + requestCode);
		DLog.debug("  data response code: " + ((data != null) ? data.getIntExtra(RESPONSE_KEY_RESULT_CODE, -1) : -1));
		
		final ICallbackPaymentProduct f_callback = (paymentCallback != null) ? paymentCallback : new CallbackPaymentProductNull();
		final ICallbackConsumePurchase f_consumeCallback = (consumeCallback != null) ? consumeCallback : new CallbackConsumePurchaseNull();
	
		// Only RESULT_CANCELED counts as a cancel; any other result code goes on to read the
		// purchase data.
		if(resultCode == Activity.RESULT_CANCELED) {
			f_callback.onPaymentTransactionCancel();			
			return true;
		}
		
		// Missing result data throws code 105 instead of calling a callback.
		if(data == null) {
			throw new FWBillingServiceException(105, String.format(Error.ERROR_MSG.get(105), "data intent null"));
		}

		String signaturedData = data.getStringExtra(RESPONCE_KEY_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_KEY_INAPP_DATA_SIGNATURE);

		final FWPurchaseData returnData = new FWPurchaseData(signaturedData);		

		// The prepare hook can veto before anything is sent; a false return ends with false and no
		// server request.
		if(f_callback.onPaymentTransactionPurchasedPrepareRequest(returnData) == false) {
			DLog.debug("onActivityResult onPaymentTransactionPurchasedPrepareRequest failed");
			return false;
		}
				
		Map<String, Object> postData = new HashMap<String, Object>();
		// The server receives the purchase JSON text and the signature under these keys; the
		// endpoint comes from the overridable getPaymentModuleName and getPaymentPageName.
		postData.put("signatedData", returnData.getPurchaseJsonText()); 
		postData.put("signature", signature);
		FWHttpResponse response = new FWHttpResponse();
		
		byte[] responseData = parent.getFrameworkConnection().requestPost(getPaymentModuleName(), getPaymentPageName(), postData, response);
		
		final MobaFrameworkData retData = new MobaFrameworkData(responseData);
		// A response that is not enabled is reported through
		// onPaymentTransactionPurchasedRequestFailed, and the purchase is neither consumed nor
		// recorded.
		if(retData.isEnable == false) {
			DLog.debug("onActivityResult request post failed");
			f_callback.onPaymentTransactionPurchasedRequestFailed(returnData, retData, response);
			return false;
		}
		if(f_callback.onPaymentTransactionPurchasedPostRequest(returnData, retData, response) == false) {
			DLog.debug("onActivityResult onPaymentTransactionPurchasedPostRequest failed");
			return false;
		}
		
		// The server's nonconsumable flag chooses the finish step. Example: a missing, empty or
		// "0" value consumes the purchase, and onPaymentTransactionPurchasedFinished runs only
		// after consumption succeeds; any other value, such as "1", calls it at once and records
		// the token. A failed consume leaves the payment callback without a finished call.
		String consumeableString = retData.returnSysDataJson.optString("nonconsumable");
		if(FrameworkUtility.empty(consumeableString) || consumeableString.equals("0")) {
			consumePurchase(returnData.purchaseToken(), new ICallbackConsumePurchase() {
				@Override
				public void onConsumeSuccess() {
					f_consumeCallback.onConsumeSuccess();
					
					f_callback.onPaymentTransactionPurchasedFinished(returnData, retData);
				}
					
				@Override
				public void onConsumeFailed(int failedResultCode) {
					f_consumeCallback.onConsumeFailed(failedResultCode);
				}
				
				@Override
				public void onConsumeException(Exception eException) {
					f_consumeCallback.onConsumeException(eException);
				}

				@Override
				public void onBindServiceFailed(int resultCode) {
					f_consumeCallback.onBindServiceFailed(resultCode);
				}
			});
		} else {
			f_callback.onPaymentTransactionPurchasedFinished(returnData, retData);
			// The token is recorded after the finished callback; restore skips it from then on
			// unless forced.
			addFinishPurchaseList(returnData.purchaseToken());
		}
		return true;
	}
	/**
	 * Counts owned purchases whose token is not in the finish list; a null callback returns
	 * without any call. Example: three purchases, one of them recorded as finished, gives
	 * onRestoreNum(2).
	 */
	public void restoreItemNum(final ICallbackRestorePaymentNum callback) throws FWBillingServiceException {
		if(callback == null) {
			return;
		}
		
		DLog.debug("call restoreItemNum");
		
		getPurchaseList(new ICallbackGetPurchases() {
			@Override
			public void onSuccess(Map<String, ArrayList<String>> bundle) {
				ArrayList<String> dataList = bundle.get(RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
				
				int restoreNum = 0;
				for(int cn = 0; cn < dataList.size(); ++cn) {
					String data = dataList.get(cn);

					FWPurchaseData clientCurrentPurchaseData = new FWPurchaseData(data);
					if(isFinishedPurchaseProduct(clientCurrentPurchaseData.purchaseToken()) != true) {
						restoreNum += 1;
					}
				}
				
				callback.onRestoreNum(restoreNum);
			}
			
			@Override
			public void onException(Exception eException) {
				eException.printStackTrace();
				callback.onException(eException);
			}

			@Override
			public void onBindServiceFailed(int resultCode) {
				callback.onBindServiceFailed(resultCode);
			}
			
		}, RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
    }	

	/**
	 * Restricts the restore to purchases of this product id.
	 */
	public void restoreProduct(FWProductInfo productInfo, ICallbackRestore restore, ICallbackConsumePurchase consume) throws MobaFrameworkException {
		restorePayments(restore, productInfo.productId, consume, false);
	}
	
	/**
	 * An empty product id means every purchase is considered.
	 */
	public void restorePayments(ICallbackRestore restore, ICallbackConsumePurchase consume) throws MobaFrameworkException {
		restorePayments(restore, "", consume, false);
	}
	/**
	 * With force_restore true, tokens already in the finish list are posted to the server again.
	 */
	public void restorePayments(ICallbackRestore restore, ICallbackConsumePurchase consume, boolean force_restore) throws MobaFrameworkException {
		restorePayments(restore, "", consume, force_restore);
	}
	/**
	 * Posts each matching unprocessed purchase to the payment server, then consumes or records it,
	 * as onActivityResultByBilling does for a new purchase. The module and page names are read
	 * once here, before any asynchronous work.
	 */
	private void restorePayments(ICallbackRestore restore, final String product_id, final ICallbackConsumePurchase consume, final boolean force_restore) throws MobaFrameworkException {

		final ICallbackRestore f_callback = (restore != null) ? restore : new CallbackRestoreNull(); 
		final ICallbackConsumePurchase f_consumeCallback = (consume != null) ? consume : new CallbackConsumePurchaseNull();
		final String payment_module_name = getPaymentModuleName();
		final String payment_page_name = getPaymentPageName();
		
		getPurchaseList(new ICallbackGetPurchases() {
			@Override
			public void onSuccess(final Map<String, ArrayList<String>> resultBundle) {
				// The posts run on a new thread, so the server requests do not run on the thread
				// calling onSuccess, which can be the one delivering service connection events.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Both lists are filled from the same getPurchaseList pages in the same
						// order, so index cn pairs each purchase with its signature.
						ArrayList<String> dataList = resultBundle.get(RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST); 
						ArrayList<String> signatureList = resultBundle.get(RESPONSE_KEY_INAPP_PURCHASE_SIGNATURE_LIST);
						
						for(int cn = 0; cn < dataList.size(); ++cn) {
							String data = dataList.get(cn);
							String signature = signatureList.get(cn);

							FWPurchaseData clientCurrentPurchaseData = new FWPurchaseData(data);
							clientCurrentPurchaseData.debugInfo();
							
							// Unless force_restore is set, tokens already in the finish list are
							// skipped; the empty branch marks the case that goes on.
							if(FrameworkUtility.empty(product_id) || product_id.equals(clientCurrentPurchaseData.productId())) {
								if(force_restore || (isFinishedPurchaseProduct(clientCurrentPurchaseData.purchaseToken()) != true)) {
									// 未処理、または強制リストアの場合のみ以下の処理を行う
						    	} else {
						    		DLog.debug("product_id " + clientCurrentPurchaseData.productId() + " already purchased");
						    		
									continue;
								}
								
								// A false from the prepare hook, a request exception, a response
								// that is not enabled or a false from the post hook each return
								// from run, which ends the whole restore without
								// onRestoreFinished.
								if(f_callback.onRestorePrepareRequest(clientCurrentPurchaseData) == false) {
									DLog.debug("restore onRestorePrepareRequest failed");
									return;
								}
								
								Map<String, Object> postData = new HashMap<String, Object>();
								postData.put("signatedData", clientCurrentPurchaseData.getPurchaseJsonText());
								postData.put("signature", signature);
								FWHttpResponse response = new FWHttpResponse();
								
								byte[] responseData;
								
								try {
									responseData = parent.getFrameworkConnection().requestPost(payment_module_name, payment_page_name, postData, response);
								} catch (MobaFrameworkException eException) {
									eException.printStackTrace();
									f_callback.onException(eException);
									return;
								}
								
								final MobaFrameworkData retData = new MobaFrameworkData(responseData);
								if(retData.isEnable == false) {
									DLog.debug("restore request post failed");
									if(f_callback != null) {
										f_callback.onRestoreFailed(clientCurrentPurchaseData, retData, response);
									}
									return;
								}
								
								if(f_callback.onRestorePostRequest(clientCurrentPurchaseData, retData, response) == false) {
									DLog.debug("restore onRestorePostRequest failed");
									return;
								}
								
								String consumeString = retData.returnSysDataJson.optString("nonconsumable");
								
								DLog.debug("consumable: " + retData.returnSysDataString);
								DLog.debug("          : " + retData.returnSysDataJson.optString("nonconsumable"));
								
								// Consumption starts asynchronously, so onRestoreFinished below
								// can run before the consume callbacks; consumed tokens are not
								// added to the finish list.
								if(FrameworkUtility.empty(consumeString) || consumeString.equals("0")) {
									DLog.debug("consume item " + clientCurrentPurchaseData.productId());
									consumePurchase(clientCurrentPurchaseData.purchaseToken(), f_consumeCallback);
								} else {
									DLog.debug("non-consume item " + clientCurrentPurchaseData.productId());
									addFinishPurchaseList(clientCurrentPurchaseData.purchaseToken());
								}
							}
						}
						
						// Reached only when every purchase was handled or skipped.
						f_callback.onRestoreFinished();
					}
				}).start();
			}
			
			@Override
			public void onException(Exception eException) {
				f_callback.onException(eException);
			}

			@Override
			public void onBindServiceFailed(int resultCode) {
				f_callback.onBindServiceFailed(resultCode);
			}
		}, RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST, RESPONSE_KEY_INAPP_PURCHASE_SIGNATURE_LIST);
	}
	/**
	 * Any result code other than BILLING_RESPONSE_RESULT_OK goes to onConsumeFailed. Remote errors
	 * become code 102 and reach onConsumeException, and bind failures reach onBindServiceFailed. A
	 * null callback becomes a do-nothing one.
	 */
	public void consumePurchase(final String purchaseToken, ICallbackConsumePurchase consume) {
		final ICallbackConsumePurchase f_callback = (consume != null) ? consume : new CallbackConsumePurchaseNull();
		
		execServiceFunciton(new IRunnableBillingService() {
			@Override
			public void run(IGooglePlayBillingService billingService) throws MobaFrameworkException {
				try {
					int response = billingService.consumePurchase(purchaseToken);
					if(response != MobaFrameworkLib.BILLING_RESPONSE_RESULT_OK) {
						f_callback.onConsumeFailed(response);
					} else {
						f_callback.onConsumeSuccess();
					}
				} catch (RemoteException eRemote) {
					eRemote.printStackTrace();
					throw new FWBillingServiceException(102, eRemote);
				}
			}

			@Override
			public void onFrameworkException(Exception eException) {
				f_callback.onConsumeException(eException);
			}

			@Override
			public void onFailed(int resultCode) {
				f_callback.onBindServiceFailed(resultCode);
			}			
		});
	}

	/**
	 * 非消費型アイテムの購入リストを格納しているprefsを全消去する
	 */
	public void clearFinishPurchaseList() {
		String fileName = getFinishPurchaseListName();
		
		SharedPreferences.Editor e = parent.getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
		e.clear();
		e.commit();
		
		DLog.debug("clear finish list: " + fileName);
	}
	
	/**
	 * Default for bindCallback and unbindCallback and for null connection arguments; only an
	 * exception produces output, a printed stack trace.
	 */
	static class CallbackConnectionNull implements ICallbackConnection {
		@Override
		public void onServiceException(Exception eException) {
			eException.printStackTrace();
		}
		@Override
		public void onServiceDisconnected() {			
		}		
		@Override
		public void onServiceConnectFailed(int resultCode) {
		}		
		@Override
		public void onServiceConnected() {			
		}
	}
	/**
	 * Hands each connection event to both callbacks, the earlier one first.
	 */
	static class CallbackConnectionPair implements ICallbackConnection {
		/**
		 * Several calls during one pending bind nest pairs: callbacks A, B and C give Pair(Pair(A,
		 * B), C), which calls A, then B, then C.
		 */
		private final ICallbackConnection first;
		private final ICallbackConnection second;
		CallbackConnectionPair(ICallbackConnection first, ICallbackConnection second) {
			this.first = first;
			this.second = second;
		}
		@Override
		public void onServiceException(Exception eException) {
			first.onServiceException(eException);
			second.onServiceException(eException);
		}
		@Override
		public void onServiceDisconnected() {
			first.onServiceDisconnected();
			second.onServiceDisconnected();
		}
		@Override
		public void onServiceConnectFailed(int resultCode) {
			first.onServiceConnectFailed(resultCode);
			second.onServiceConnectFailed(resultCode);
		}
		@Override
		public void onServiceConnected() {
			first.onServiceConnected();
			second.onServiceConnected();
		}
	}
	/**
	 * Used by _startBillingByProduct when its callback is null; only exceptions are printed.
	 */
	static class CallbackStartBillingNull implements ICallbackStartBilling {
		@Override
		public void onIsPurchaseFailed(FWProductInfo product, final MobaFrameworkData retData, final FWHttpResponse response) {
		}
		@Override
		public void onException(FWProductInfo product, Exception eException) {
			eException.printStackTrace();
		}
		@Override
		public void onItemAlreadyOwnerd(FWProductInfo product) {
		}
		@Override
		public void onBindServiceFailed(int resultCode) {
		}
		@Override
		public void onSuccess(FWProductInfo product) {
		}
	}
	/**
	 * Used by onActivityResultByBilling when no payment callback is given. Both hooks return true,
	 * so the purchase is posted and then consumed or recorded without a veto.
	 */
	static class CallbackPaymentProductNull implements ICallbackPaymentProduct {
		@Override
		public boolean onPaymentTransactionPurchasedPrepareRequest(FWPurchaseData returnData) {
			return true;
		}		
		@Override
		public void onPaymentTransactionPurchasedRequestFailed(FWPurchaseData returnData, final MobaFrameworkData retData, final FWHttpResponse response) {
		}
		@Override
		public boolean onPaymentTransactionPurchasedPostRequest(FWPurchaseData returnData, final MobaFrameworkData retData, final FWHttpResponse response) {
			return true;
		}
		
		@Override
		public void onPaymentTransactionPurchasedFinished(FWPurchaseData returnData, final MobaFrameworkData retData) {
		}		
		@Override
		public void onPaymentTransactionCancel() {
		}
	}
	/**
	 * Used for a null restore callback. Its hooks return true, so every matching purchase is
	 * posted and finished.
	 */
	static class CallbackRestoreNull implements ICallbackRestore {
		@Override
		public void onException(Exception e) {
			e.printStackTrace();
		}
		@Override
		public void onBindServiceFailed(int resultCode) {
		}
		@Override
		public boolean onRestorePrepareRequest(FWPurchaseData clientCurrentPurchaseData) {
			return true;
		}
		@Override
		public boolean onRestoreFailed(FWPurchaseData clientCurrentPurchaseData, final MobaFrameworkData retData, final FWHttpResponse response) {
			return true;
		}
		@Override
		public boolean onRestorePostRequest(FWPurchaseData clientCurrentPurchaseData, final MobaFrameworkData retData, final FWHttpResponse response) {
			return true;
		}
		@Override
		public void onRestoreFinished() {
			
		}
	}
	/**
	 * Used by getPurchaseList when its callback is null.
	 */
	static class CallbackGetPurchasesNull implements ICallbackGetPurchases {
		@Override
		public void onSuccess(Map<String, ArrayList<String>> resultBundle) {
		}
		@Override
		public void onException(Exception eException) {
			eException.printStackTrace();
		}
		@Override
		public void onBindServiceFailed(int resultCode) {
		}
	}
	/**
	 * Used for null consume callbacks in onActivityResultByBilling, restorePayments and
	 * consumePurchase.
	 */
	static class CallbackConsumePurchaseNull implements ICallbackConsumePurchase {
		@Override
		public void onConsumeSuccess() {
		}		
		@Override
		public void onConsumeFailed(int failedResultCode) {
		}		
		@Override
		public void onConsumeException(Exception eException) {
			eException.printStackTrace();
		}
		@Override
		public void onBindServiceFailed(int resultCode) {
		}		
	}
	
	/**
	 * Throws code 103, carrying the response code, for any result other than
	 * BILLING_RESPONSE_RESULT_OK. Callers handle the codes they treat specially before calling it,
	 * as the buy flow does for an item already owned.
	 */
	private static void validateBillingBundle(Bundle billingIntentBundle) throws FWBillingServiceException {
		int response = billingIntentBundle.getInt(RESPONSE_KEY_RESULT_CODE);
		if(response != MobaFrameworkLib.BILLING_RESPONSE_RESULT_OK) {
			throw new FWBillingServiceException(103, String.format(Error.ERROR_MSG.get(103), response), response);
		}
	}
	/**
	 * 購入情報をBillingServiceより取得する
	 */
	private void getPurchaseList(ICallbackGetPurchases callback, final String... keylist) throws FWBillingServiceException {
		final ICallbackGetPurchases f_callback = (callback != null) ? callback : new CallbackGetPurchasesNull();
		execServiceFunciton(new IRunnableBillingService() {
			@Override
			public void run(IGooglePlayBillingService playService) throws MobaFrameworkException {
				Bundle activeItems = null;
				String continuationToken = null;
				
				Map<String, ArrayList<String>> returnArrayList = new HashMap<String, ArrayList<String>>(); 
				try {
					do {
						activeItems = playService.getPurchases(TYPE_INAPP, continuationToken);
						GooglePlayConnection.validateBillingBundle(activeItems);
						
						// This loop only logs the key names of each page.
						Iterator<String> kit = activeItems.keySet().iterator();
						while(kit.hasNext()) {
							String key = kit.next();
							DLog.debug("bundle key: " + key);
						}
						
						for(String key : keylist) {
							ArrayList<String> list = activeItems.getStringArrayList(key);
							
							// Each key's list is created on the first page and extended on later
							// ones.
							if(returnArrayList.get(key) == null) {
								returnArrayList.put(key, new ArrayList<String>());
							}
							
							DLog.debug("key: " + key + " list: " + list + " / retrn:" + returnArrayList.get(key));
							returnArrayList.get(key).addAll(list);
						}
						
						continuationToken = activeItems.getString(RESPONSE_KEY_INAPP_CONTINUATION_TOKEN);
					} while (FrameworkUtility.empty(continuationToken) == false);
				} catch (RemoteException e) {
					e.printStackTrace();
					
					throw new FWBillingServiceException(102, Error.ERROR_MSG.get(102), e);
				}
				
				f_callback.onSuccess(returnArrayList);
			}			
			@Override
			public void onFrameworkException(Exception eException) {
				eException.printStackTrace();
				f_callback.onException(eException);				
			}
			@Override
			public void onFailed(int resultCode) {
				f_callback.onBindServiceFailed(resultCode);
			}				
		});
	}	
	
	/**
	 * Marks a token as finished by storing "1" under its digestMD5String_old value.
	 * isFinishedPurchaseProduct uses the same digest and file name, and both must change together,
	 * or recorded tokens will not be found.
	 */
	private void addFinishPurchaseList(String purchaseToken) {
		final String FILE_NAME = getFinishPurchaseListName();
		final String PURCHASE_TOKEN = FrameworkUtility.digestMD5String_old(purchaseToken);
		
		SharedPreferences.Editor e = parent.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
		e.putString(PURCHASE_TOKEN, "1");
		e.commit();

		DLog.debug("add finish list: " + FILE_NAME);
	}
	
	/**
	 * A token counts as finished when any non-empty value is stored under its digest; an unknown
	 * token reads as the empty default and returns false.
	 */
	private boolean isFinishedPurchaseProduct(String purchaseToken) {
		final String FILE_NAME = getFinishPurchaseListName();
		final String PURCHASE_TOKEN = FrameworkUtility.digestMD5String_old(purchaseToken);
		
		SharedPreferences pref = this.parent.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

		DLog.debug("check  finish list: " + FILE_NAME);
		
		String useFlag = pref.getString(PURCHASE_TOKEN, "");
		return FrameworkUtility.empty(useFlag) ? false : true;
	}
	/**
	 * Overridable preferences file name, shared by the add, check and clear methods.
	 */
	protected String getFinishPurchaseListName() {
		return "finish_purchaselist";
	}
	
	/**
	 * Overridable server module and page for purchase posts. onActivityResultByBilling and
	 * restorePayments both use them, so a subclass changes both flows together.
	 */
	protected String getPaymentModuleName() {
		return "payment";
	}
	protected String getPaymentPageName() {
		return "paymentgoogle";
	}
}
