/*
 * Puts the framework's login connection, device-ID manager and Google Play billing connection
 * behind one object built from a Config. The createInstance overloads fill in defaults (an empty
 * version, debug false) and lead to the constructor. The constructor resolves the Application,
 * reads package metadata and builds the UuidManager and a FrameworkConnection, then passes the
 * login host, version and access key to that connection. Network, authentication and WebView calls
 * go straight to the connection. Billing calls go through getGooglePlayConnection, which throws
 * until bindGoogleService or setGooglePlayConnection has stored a connection. Config gathers
 * device values and, when IVs are given, decrypts the keys using digests of the app's signing
 * certificate.
 */
package jp.co.evrevan.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.Locale;
import java.util.Map;

import jp.co.evrevan.framework.auth.UuidManager;
import jp.co.evrevan.framework.net.FWHttpConfig;
import jp.co.evrevan.framework.net.FWHttpConnection;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.net.IFWHttpRequestListener;
import jp.co.evrevan.framework.payment.FWBillingServiceException;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.ICallbackConnection;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackPaymentProduct;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRestore;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;
import jp.co.evrevan.framework.payment.ICallbackStartBilling;
import jp.co.evrevan.framework.payment.StartBillingActivity;
import jp.co.evrevan.framework.util.FrameworkUtility;

/**************************************************************************
 * MOBA_Framework Class
 */
public class MobaFrameworkLib {
	// BillingManager 用intent-request-code
	public static final int FRAMEWORK_BILLING_ON_ACTIVITY_RESULT_CODE = 1000;
	// ----------------------------------------
	// BillingResult
	public static final int BILLING_RESPONSE_RESULT_OK                  = 0; // Success
	/**
	 * Values 0 through 8 follow the Google Play in-app billing response codes, so a code from the
	 * billing service can be compared with these constants directly.
	 */
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED       = 1; // User pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE    = 4; // Requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR     = 5; // Invalid arguments provided to the API.
	public static final int BILLING_RESPONSE_RESULT_ERROR               = 6; // Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED  = 7; // Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED      = 8; // Failure to consume since item is not owned
	// FW独自のResultCode
	public static final int BILLING_RESPONSE_RESULT_FW_INTENT_NULL      = 1000; // Intent等の返値が正しく取れなかった
	/**
	 * Framework-specific result codes start at 1000, well above the billing service codes, which
	 * stop at 8, so the two sets cannot overlap.
	 */
	public static final int BILLING_RESPONSE_NOT_INSTALLED_RAM          = 1001; // RAM等の必要なブロックが導入されていない
	public static final int BILLING_RESPONSE_VERIFY_RAM_FAILED          = 1002; // 正しい支払いデータであると立証出来ず

	// -------------------------------
	// 定数
	public static final String FRAMEWORK_HEADER                  = "X-Evrevan";              //ヘッダーに付加する
	public static final String FRAMEWORK_HEADER_UUID             = "X-Evrevan-header";       //UUIDヘッダ
	public static final String FRAMEWORK_HEADER_CRYPT_IV         = "X-Evrevan-mobile";       //暗号化IVヘッダ
	public static final String FRAMEWORK_HEADER_REQUEST_DIGEST_KEY = "X-Evrevan-base"; //リクエストダイジェストキーヘッダ
	// デバッグ用のヘッダ
	public static final String FRAMEWORK_DEBUG_SOCIAL_ID         = "X-Evrevan-Debug-Social-Id";

	// -------------------------------
	public static final int FRAMEWORK_GOOGLE_ACCOUNT_ON_ACTIVITY_RESULT_CODE_PICKUP = 1100;  // Googleアカウント選択時のIntentRequestCode

	// 共有グループ
	public static final String PRIVATE_ACCESSGROUP = "private";

	/**
	 * These request codes differ from the billing request code 1000 and the account picker code
	 * 1100, so a single onActivityResult can tell the flows apart by requestCode.
	 */
	public static final int    FRAMEWORK_PLAY_SERVICE_ON_ACTIVITY_RESULT_CODE        = 1001;
	public static final int    FRAMEWORK_PLAY_SERVICE_ON_ACTIVITY_RESULT_CODE_UNUSED = 1002;

	// 支払い状態コード
	// 購入済み
	public static final int PURCHASE_STATE_PURCHASED   = 0;
	// キャンセル
	public static final int PURCHASE_STATE_CANCEL      = 1;
	// 返金
	public static final int PURCHASE_STATE_REFUND      = 2;

	// ---------------------------------
	// Frameworkとの通信コネクション(UUID/Network)
	private FrameworkConnection conn;
	// ライブラリの設定
	private Config config;
	// 端末ユニークID管理
	private UuidManager uuid_manager;
	// Application
	private android.app.Application appContext;
	// パッケージ情報
	private PackageInfo packageInfo;

	// -------------------------------
	// アプリ内課金処理
	private GooglePlayConnection playconn;
	/**
	 * Guards playconn in getGooglePlayConnection, setGooglePlayConnection and bindGoogleService,
	 * so creating, replacing and reading the connection in those methods cannot interleave.
	 */
	private Object syncPlayconnLockObject = new Object();
	private Object syncSetupLockObject    = new Object();

	/**
	 * 引数無しでのインスタンス作成禁止
	 */
	private MobaFrameworkLib() {
		// Private, so every instance is built from a Config and the fields derived from it;
		// callers use createInstance or the public constructor.
		super();
	}
	/**
	 * コンストラクタ
	 */
	public MobaFrameworkLib(Context context, Config config)
			throws MobaFrameworkException {
		// All setup below runs while holding syncSetupLockObject, a lock owned by this instance.
		super();
		synchronized (syncSetupLockObject) {
			// Logs the settings first; debugInfo shows sharedKey and accessKey only as **** or
			// null.
			config.debugInfo();

			// getApplicationContext normally returns the Application. If the cast fails, the
			// context is treated as an Activity and its Application is used. A context that is
			// neither throws ClassCastException from inside the catch block.
			try {
				// Applicationの取得
				this.appContext = (Application) context
						.getApplicationContext();
			} catch (ClassCastException cce) {
				// ClassCastException

				// ActivityからApplicationを取得
				this.appContext = ((Activity) context).getApplication();
			}
			// パッケージ情報を取得
			try {
				// GET_META_DATA asks for the manifest meta-data as well. On NameNotFoundException
				// the stack trace is printed and packageInfo stays null, so construction continues
				// and getPackageInfo later returns null.
				this.packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				this.packageInfo = null;
			}

			// From here on the Config is only read. UuidManager receives service, accessGroup and
			// sharedKey; sharedKey has already been decrypted when IVs were supplied. The empty
			// string and null arguments are passed exactly as written.
			this.config = config;
			// UUIDの取得
			this.uuid_manager = new UuidManager(context, "", null,
					config.service, config.accessGroup, config.sharedKey);

			// CookieSyncManagerの生成
			CookieSyncManager.createInstance(context);

			// Frameworkとの通信コネクション
			conn = new FrameworkConnection(this);
			// ログイン処理のセット
			conn.setLoginHostPath(config.loginHost);
			// The login host, version and access key are copied into the connection here;
			// setAppVersion can later overwrite only the version.
			conn.setLoginVersion(config.loginVersion);
			// The debug social id starts at 0; setDebugSocialId can change it on the connection
			// afterwards.
			conn.setAccessKey(config.accessKey);
			// フレームワークのデバッグ用ヘッダの設定
			conn.setDebugSocialId(0);
		}
	}

	/**
	 * インスタンス生成
	 *
	 * versionとdebug無し
	 *
	 * @param context
	 *            コンテキスト
	 * @param loginHost
	 *            ログイン用のサーバー
	 * @param service_name
	 *            サービス名
	 * @return インスタンス
	 * @throws MobaFrameworkException
	 *             MobaFrameworkLibに関する例外
	 */
	public static MobaFrameworkLib createInstance(Context context,
			String loginHost, // ログインサーバ-host
			String accessKey, String accessKeyIV, // ログインサーバ-host 暗号化
			// IV
			String sharedKey, String sharedKeyIV, // ShardPreference Id 暗号化
			// IV
			String service_name, // サービス名
			String accessGroup, // 共有グループ
			String productKey) throws MobaFrameworkException { // 課金キー ?mobile

		// Supplies an empty version; the overload it calls then supplies debug false.
		return MobaFrameworkLib.createInstance(context, loginHost, "",
				accessKey, accessKeyIV, sharedKey, sharedKeyIV, service_name,
				accessGroup, productKey);
	}

	/**
	 * インスタンス生成
	 *
	 * debug無し
	 *
	 * @param context
	 *            コンテキスト
	 * @param loginHost
	 *            ログイン用のサーバー
	 * @param version
	 *            アプリバージョン名 (ログインサーバーに送信)
	 * @param service_name
	 *            サービス名
	 * @return インスタンス
	 * @throws MobaFrameworkException
	 *             MobaFrameworkLibに関する例外
	 */
	public static MobaFrameworkLib createInstance(Context context,
			String loginHost, // ログインサーバ-host
			String version, // アプリバージョン名
			String accessKey, String accessKeyIV, // ログインサーバ-host 暗号化
			// IV
			String sharedKey, String sharedKeyIV, // ShardPreference Id 暗号化
			// IV
			String service_name, // サービス名
			String accessGroup, // 共有グループ
			String productKey) throws MobaFrameworkException { // 課金キー ?mobile

		// Supplies debug false and keeps the caller's version.
		return MobaFrameworkLib.createInstance(context, loginHost, version,
				accessKey, accessKeyIV, sharedKey, sharedKeyIV, service_name,
				accessGroup, productKey, false);
	}

	/**
	 * インスタンス生成
	 *
	 * version無し
	 *
	 * @param context
	 *            コンテキスト
	 * @param loginHost
	 *            ログイン用のサーバー
	 * @param service_name
	 *            サービス名
	 * @param debug
	 *            デバッグ判定
	 * @return インスタンス
	 * @throws MobaFrameworkException
	 *             MobaFrameworkLibに関する例外
	 */
	public static MobaFrameworkLib createInstance(Context context,
			String loginHost, // ログインサーバ-host
			String accessKey, String accessKeyIV, // ログインサーバ-host 暗号化
			// IV
			String sharedKey, String sharedKeyIV, // ShardPreference Id
			String service_name, // サービス名
			String accessGroup, // 共有グループ
			String productKey, // 課金キー
			boolean debug) // デバッグ判定
					throws MobaFrameworkException {

		// Supplies an empty version and keeps the caller's debug flag.
		return MobaFrameworkLib.createInstance(context, loginHost, "",
				accessKey, accessKeyIV, sharedKey, sharedKeyIV, service_name,
				accessGroup, productKey, debug);
	}

	/**
	 * インスタンス生成
	 *
	 * @param context
	 *            コンテキスト
	 * @param loginHost
	 *            ログイン用のサーバー
	 * @param version
	 *            アプリバージョン名 (ログインサーバーに送信)
	 * @param service_name
	 *            サービス名
	 * @param debug
	 *            デバッグ判定
	 * @return インスタンス
	 * @throws MobaFrameworkException
	 *             MobaFrameworkLibに関する例外
	 */
	public static MobaFrameworkLib createInstance(Context context,
			String loginHost, // ログインサーバ-host
			String version, // アプリバージョン名
			String accessKey, String accessKeyIV, // ログインサーバ-host
			String sharedKey, String sharedKeyIV, // ShardPreference Id
			String service_name, // サービス名
			String accessGroup, // 共有グループ
			String productKey, boolean debug) // デバッグ判定
					throws MobaFrameworkException {
		// デバッグログのフォース設定
		DLog.setForceDebugLog(debug);

		// 設定を作成してインスタンスを生成する
		Config config = new Config(context, loginHost, version, accessKey,
				accessKeyIV, sharedKey, sharedKeyIV, service_name, accessGroup,
				productKey, debug);
		// Reached only if the Config was built. A failed package lookup or an unmatched signing
		// certificate throws MobaFrameworkException from the Config constructor, and no instance
		// is created. DLog's forced debug is set before that, so Config's own debug lines appear
		// when debug is true.
		return new MobaFrameworkLib(context, config);
	}

	/**
	 * インスタンスの取得
	 *
	 * @return
	 */
	public static MobaFrameworkLib getInstance(Context context) {
		// Works only when the app's Application class is a MobaFrameworkLibApplication; any other
		// Application throws ClassCastException. It returns whatever instance that application
		// holds and does not create one.
		return ((MobaFrameworkLibApplication) context.getApplicationContext())
				.getFrameworkInstance();
	}

	/**
	 * Google Play Billingのインスタンス
	 *
	 * @return
	 */
	public GooglePlayConnection getGooglePlayConnection() {
		// Every billing wrapper below goes through here. Each of them throws
		// IllegalStateException, which is unchecked, until bindGoogleService or
		// setGooglePlayConnection has stored a connection.
		synchronized (syncPlayconnLockObject) {
			// nullであればExceptionを投げる
			if (playconn == null) {
				throw new IllegalStateException(
						"Google Play billing Connection is not set!");
			}
			return playconn;
		}
	}

	/**
	 * Google Play Billingのセット
	 *
	 * @param connection
	 */
	public void setGooglePlayConnection(GooglePlayConnection connection) {
		synchronized (syncPlayconnLockObject) {
			// The previous connection is unbound with a null callback before it is replaced.
			// Passing the same object that is already set also unbinds it before storing it again.
			if (this.playconn != null) {
				this.playconn.unbindService(null);
			}
			// Passing null clears the field, after which billing calls throw again.
			this.playconn = connection;
		}
	}

	/**
	 * フレームワークのインスタンス
	 *
	 * @return
	 */
	public FrameworkConnection getFrameworkConnection() {
		return conn;
	}

	/**
	 * UUIDマネージャ
	 *
	 * @return
	 */
	public UuidManager getUuidManager() {
		return uuid_manager;
	}

	/**
	 * Google Playの開始
	 *
	 * @param callbackConn
	 *            接続結果のコールバック
	 */
	public void bindGoogleService(ICallbackConnection callbackConn) {
		synchronized (syncPlayconnLockObject) {
			// The connection is created on the first bind and reused after that, so repeated binds
			// call bindService on the same object; the outcome arrives through callbackConn.
			if (playconn == null) {
				playconn = new GooglePlayConnection(this);
			}

			this.playconn.bindService(callbackConn);
		}
	}

	/**
	 * Google Playの停止
	 *
	 * @param callbackConn
	 *            接続結果のコールバック
	 */
	public void unbindGoogleService(ICallbackConnection callbackConn) {
		// The field is read once into a local, so the null check and the call act on the same
		// object. With no connection nothing happens and callbackConn is not called. The field is
		// left set, so a later bindGoogleService binds the same object again.
		GooglePlayConnection connection = this.playconn;
		if (connection != null) {
			connection.unbindService(callbackConn);
		}
	}

	/**
	 * Applcationの取得
	 *
	 * @return
	 */
	public Application getContext() {
		return appContext;
	}

	/**
	 * 設定されているAndroidIDの取得
	 *
	 * @return
	 */
	public String getAndroidId() {
		// Read once from Settings.Secure.ANDROID_ID when the Config was built, and never
		// refreshed.
		return config.AndroidID;
	}

	/**
	 * 設定されている言語設定の取得
	 *
	 * @return
	 */
	public String getLOCALE() {
		// Built as language_COUNTRY from the default Locale at construction, for example ja_JP. A
		// locale with no country gives a trailing underscore, such as en_.
		return config.locale;
	}

	/**
	 * パッケージ情報の取得
	 *
	 * @return
	 */
	public PackageInfo getPackageInfo() {
		// Null when the package lookup in the constructor failed.
		return this.packageInfo;
	}

	/**
	 * Packageの取得
	 *
	 * @return
	 */
	public String getPackageName() {
		return this.appContext.getPackageName();
	}

	/**
	 * 外部ストレージのフルパスの取得
	 *
	 * @return
	 */
	public String getExternalStoragePath() {
		// Only the path string is built, as {external storage}/{package name}; nothing here
		// creates the directory.
		return this.config.externalStoragePath;
	}

	/**
	 * 外部ストレージのフルパスの取得(共有グループ)
	 *
	 * @return
	 */
	public String getExternalSharedStoragePath() {
		// Built from the service name rather than the package name, so apps configured with the
		// same service name get the same path.
		return this.config.externalSharedStoragePath;
	}

	/**
	 * デバッグ動作か否か
	 *
	 * @return
	 */
	public boolean isDebugMode() {
		return this.config.isDebugMode();
	}

	/**
	 * UUIDの取得
	 *
	 * @return
	 */
	public String getUUID() {
		// FWが管理しているUUIDを取得
		return conn.getUUID();
	}

	/**
	 * Base Host
	 */
	public void setBaseHostPath(String host) {
		conn.setBaseHostPath(host);
	}

	public String getBaseHostPath() {
		return conn.getBaseHostPath();
	}

	/**
	 * setupBaseHostPath can throw MobaFrameworkException and setupBaseHostPathFromLoginHost
	 * cannot. Both return the connection's boolean unchanged.
	 */
	public boolean setupBaseHostPath() throws MobaFrameworkException {
		return conn.setupBaseHostPath();
	}

	public boolean setupBaseHostPathFromLoginHost() {
		return conn.setupBaseHostPathFromLoginHost();
	}

	/**
	 * Frameworkサイトの追加
	 */
	public void addFrameworkSite(String siteName) {
		conn.addFrameworkSite(siteName);
	}

	/**
	 * アプリバージョンのセット
	 *
	 * @param version
	 *            ログインサーバーに送信するバージョン
	 */
	public void setAppVersion(String version) {
		// Changes only the version held by the connection; the loginVersion stored in Config keeps
		// its constructor value.
		conn.setLoginVersion(version);
	}

	/**
	 * メインスレッドの取得判定
	 *
	 * @return
	 */
	public boolean isMainThread() {
		// Compares the calling thread with the thread of the Application's main Looper, so it
		// gives the same answer on any thread without needing an Activity.
		return Thread.currentThread().equals(
				this.appContext.getMainLooper().getThread());
	}

	/**
	 * Frameworkのアクセスヘッダの作成
	 *
	 * @return
	 */
	public Map<String, String> makeAccessHeaders() {
		return conn.makeAccessHeaders();
	}

	/**
	 * フレームワーク用のUUIDの生成
	 * @return
	 */
	public String resetUUID() {
		return conn.resetUUID();
	}

	/**
	 * UUIDからKeyWordを認証
	 *
	 * @param keyword
	 * @param secret
	 * @param ignore_revision 更新の警告を無視
	 * @return
	 * @throws MobaFrameworkException
	 */
	public MobaFrameworkData authnationKeywordByUUID(String keyword,
			String secret, boolean ignore_revision) throws MobaFrameworkException {
		// Login処理
		return conn.authnationKeywordByUUID(keyword, secret, ignore_revision);
	}

	/**
	 * KeywordからUUIDを認証
	 *
	 * @param keyword
	 * @param secret
	 * @return
	 * @throws MobaFrameworkException
	 */
	public MobaFrameworkData authnationUUIDByKeyword(String keyword, String secret)
			throws MobaFrameworkException {
		return conn.authnationUUIDByKeyword(keyword, secret);
	}

	/**
	 * UUIDからGoogleアカウントを認証
	 *
	 * @param accountName
	 * @return
	 */
	public MobaFrameworkData authnationGoogleAccountByUUID(String accountName)
			throws MobaFrameworkException {
		return conn.authnationGoogleAccountByUUID(accountName);
	}

	/**
	 * Googleアカウント名からUUIDを認証
	 *
	 * @param accountName
	 * @return
	 * @throws MobaFrameworkException
	 */
	public MobaFrameworkData authnationUUIDByGooleAccount(String accountName)
			throws MobaFrameworkException {
		return conn.authnationUUIDByGooleAccount(accountName);
	}

	/**
	 * GoogleAccount引き継ぎの確認コードが登録済みか否か
	 *
	 * @param handoverCode
	 * @return
	 */
	public int isRegistedGoogleAccountHandoverCode(String handoverCode) {
		return conn.isRegistedGoogleAccountHandoverCode(handoverCode);
	}

	/**
	 * GoogleAccount引き継ぎの確認コードを使って登録解除をするメソッド
	 *
	 * @param handoverCode
	 * @return
	 */
	public int unregistGoogleAccountHandover(String handoverCode) {
		return conn.unregistGoogleAccountHandover(handoverCode);
	}

	/**
	 * WebViewの呼び出し
	 */
	public void loadWebView(WebView webview, String page, String action) throws MobaFrameworkException {
		// The page/action forms and the url form all delegate unchanged and may throw
		// MobaFrameworkException.
		conn.loadWebView(webview, page, action);
	}

	/**
	 * WebViewの呼び出し
	 */
	public void loadWebView(WebView webview, String page, String action, Map<String, String> params) throws MobaFrameworkException {
		conn.loadWebView(webview, page, action, params);
	}

	/**
	 * WebViewの呼び出し
	 */
	public void loadWebView(WebView webview, String url) throws MobaFrameworkException {
		conn.loadWebView(webview, url);
	}

	//------------------------------------------------------------------------------------------------------------------------------------

	//--------------------------------------------------
	// 商品リスト取得
	//--------------------------------------------------
	/**
	 * サーバーから商品情報の取得
	 * @param paymentType
	 * @return
	 * @throws MobaFrameworkException
	 */
	public Map<String, FWProductInfo> pullItemListFromServer(String paymentType) throws MobaFrameworkException {
		// With no billing connection this throws IllegalStateException rather than
		// MobaFrameworkException, so a caller that catches only the declared exception will not
		// catch it.
		return this.getGooglePlayConnection().pullItemListFromServer(paymentType);
	}
	/**
	 * Google Playで課金可能な状況か否か
	 * @return true 課金可能
	 */
	public boolean canBillingGooglePlay() {
		// Throws rather than returning false when no billing connection is set.
		return this.getGooglePlayConnection().canBilling();
	}
	/**
	 * 商品情報を要求する
	 * @param productSet
	 * @param callback
	 * @throws FWBillingServiceException
	 */
	public void requestProductInfo(Map<String, FWProductInfo> productSet, ICallbackRequestProductInfo callback) throws FWBillingServiceException {
		this.getGooglePlayConnection().requestProductInfo(productSet, callback);
	}

	//--------------------------------------------------
	// 商品を購入する
	//--------------------------------------------------
	/**
	 * 商品情報を購入する
	 */
	public void startBillingByProduct(StartBillingActivity activity, FWProductInfo info, ICallbackStartBilling callback) {
		// Nothing is returned here. onActivityResultByBilling is the method that takes the
		// activity's requestCode, resultCode and Intent for this purchase.
		this.getGooglePlayConnection().startBillingByProduct(activity, info, callback);
	}
	/**
	 * Billingの結果を受け取る
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 * @param paymentCallback
	 * @param consumeCallback
	 * @throws MobaFrameworkException
	 */
	public void onActivityResultByBilling(int requestCode, int resultCode, Intent intent, ICallbackPaymentProduct paymentCallback, ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		// No requestCode check happens in this method; every result passed in is forwarded
		// unchanged together with both callbacks.
		this.getGooglePlayConnection().onActivityResultByBilling(requestCode, resultCode, intent, paymentCallback, consumeCallback);
	}

	public void restoreProduct(FWProductInfo product, ICallbackRestore restoreCallback, ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		this.getGooglePlayConnection().restoreProduct(product, restoreCallback, consumeCallback);
	}
	public void restorePayments(ICallbackRestore restoreCallback, ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		this.getGooglePlayConnection().restorePayments(restoreCallback, consumeCallback);
	}
	/**
	 * The two-argument overload calls the connection's two-argument method, so the force_restore
	 * default is decided there.
	 */
	public void restorePayments(ICallbackRestore restoreCallback, ICallbackConsumePurchase consumeCallback, boolean force_restore) throws MobaFrameworkException {
		this.getGooglePlayConnection().restorePayments(restoreCallback, consumeCallback, force_restore);
	}
	/**
	 * アイテム数を復元する
	 */
	public void restoreItemNum(final ICallbackRestorePaymentNum callback) throws FWBillingServiceException {
		this.getGooglePlayConnection().restoreItemNum(callback);
	}
	//--------------------------------------------------
	// 購入完了リストのクリア
	//--------------------------------------------------
	/**
	 * 処理が終わった場合に呼び出す
	 */
	public void clearFinishPurchaseList() {
		this.getGooglePlayConnection().clearFinishPurchaseList();
	}

	//------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * HttpConnectionの初期設定の取得
	 */
	public static FWHttpConfig getDefaultHttpConfig() {
		// Static, so the default HTTP settings can be read before any instance exists.
		return FWHttpConnection.getDefaultConfig();
	}

	// 通信処理ラッパー
	/**
	 * Base Hostへの通信
	 *
	 * @param page
	 *            page名
	 * @param action
	 *            action名
	 * @param param
	 *            パラメータ(query)
	 * @param response
	 *            レスポンス情報
	 * @return レスポンス byte_array
	 * @throws MobaFrameworkException
	 */
	public byte[] requestGet(String page, String action,
			Map<String, Object> param, FWHttpResponse response)
			throws MobaFrameworkException {
		// The page/action overloads declare MobaFrameworkException; the url overloads declare no
		// checked exception. Each delegates without changing its arguments.
		return conn.requestGet(page, action, param, response);
	}

	/**
	 * ホスト指定の通信
	 *
	 * @param url
	 * @param param
	 * @param response
	 * @return レスポンスbyte_array
	 */
	public byte[] requestGet(String url, Map<String, Object> param,
			FWHttpResponse response) {
		return conn.requestGet(url, param, response);
	}

	/**
	 * コールバック型
	 */
	public void requestGetCallback(String page, String action,
			Map<String, Object> param, FWHttpResponse response,
			IFWHttpRequestListener listener) throws MobaFrameworkException {
		// The callback variants return nothing here; the caller gets the result through the
		// listener passed to the connection.
		conn.requestGetCallback(page, action, param, response, listener);
	}

	/**
	 *
	 * @param url
	 * @param param
	 * @param response
	 * @param listener
	 */
	public void requestGetCallback(String url,
			Map<String, Object> param, FWHttpResponse response,
			IFWHttpRequestListener listener) {
		conn.requestGetCallback(url, param, response, listener);
	}

	/**
	 *
	 * @param page
	 * @param action
	 * @param param
	 * @param response
	 * @throws MobaFrameworkException
	 */
	public byte[] requestPost(String page, String action,
			Map<String, Object> param, FWHttpResponse response)
			throws MobaFrameworkException {
		return conn.requestPost(page, action, param, response);
	}

	/**
	 *
	 * @param url
	 * @param param
	 * @param response
	 */
	public byte[] requestPost(String url,
			Map<String, Object> param, FWHttpResponse response) {
		return conn.requestPost(url, param, response);
	}

	/**
	 * コールバック型
	 */
	public void requestPostCallback(String page, String action,
			Map<String, Object> param, FWHttpResponse response,
			IFWHttpRequestListener listener) throws MobaFrameworkException {
		conn.requestPostCallback(page, action, param, response, listener);
	}

	/**
	 *
	 * @param url
	 * @param param
	 * @param response
	 * @param listener
	 */
	public void requestPostCallback(String url,
			Map<String, Object> param, FWHttpResponse response,
			IFWHttpRequestListener listener) {
		conn.requestPostCallback(url, param, response, listener);
	}

	/**
	 *
	 * @param page
	 * @param action
	 * @param param
	 * @param response
	 * @return
	 * @throws MobaFrameworkException
	 */
	public byte[] requestMultiPost(String page, String action,
			Map<String, Object> param, FWHttpResponse response)
			throws MobaFrameworkException {
		return conn.requestMultiPost(page, action, param, response);
	}

	/**
	 *
	 * @param url
	 * @param param
	 * @param response
	 * @return
	 */
	public byte[] requestMultiPost(String url,
			Map<String, Object> param, FWHttpResponse response) {
		return conn.requestMultiPost(url, param, response);
	}

	/**
	 * コールバック型
	 */
	public void requestMultiPostCallback(String page, String action,
			Map<String, Object> param, FWHttpResponse response,
			IFWHttpRequestListener listener) throws MobaFrameworkException {
		conn.requestMultiPostCallback(page, action, param, response,
				listener);
	}

	/**
	 *
	 * @param url
	 * @param param
	 * @param response
	 * @param listener
	 */
	public void requestMultiPost(String url,
			Map<String, Object> param, FWHttpResponse response,
			IFWHttpRequestListener listener) {
		conn.requestMultiPostCallback(url, param, response, listener);
	}

	/**
	 * UIスレッドでの実行 (nullは無理
	 *
	 * @param mainHandler
	 * @param run
	 */
	public void runUIThread(Handler mainHandler, final IRunnableUIThread run) {
		// UIスレッド上なら直接実行、それ以外はHandlerへpostする
		if (this.isMainThread()) {
			DLog.debug("run thread");
			// On the main thread, run executes synchronously and finishes before runUIThread
			// returns. On any other thread it is queued and runUIThread returns at once.
			run.run();
		} else {
			DLog.debug("post mainHandler");
			// mainHandler is used only off the main thread. There a null handler throws
			// NullPointerException, and the work reaches the UI thread only if the handler is
			// bound to the main Looper.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					run.run();
				}
			});
		}
	}

	/**
	 * ライブラリの設定
	 *
	 * @return the config
	 */
	public Config getConfig() {
		// Returns the stored Config, not a copy; calling setDebugMode on it changes what
		// isDebugMode reports.
		return config;
	}

	/**
	 * 指定パッケージの署名が一致するか否か
	 */
	public boolean isMatchSignaturePackageName(String packageName,
			String base64Sign) {
		// The comparison against packageName's signing signature is done in FrameworkUtility,
		// using the Application context.
		return FrameworkUtility.isMatchSignaturePackageName(appContext,
				packageName, base64Sign);
	}

	/**
	 * デバッグモード用にSocialIdのセット
	 *
	 * @param socialId
	 *            デバッグ用のSocialId
	 */
	public void setDebugSocialId(int socialId) {
		// Forwarded to the connection, where the constructor set the starting value to 0.
		this.conn.setDebugSocialId(socialId);
	}

	public int getDebugSocialId() {
		return this.conn.getDebugSocialId();
	}

	// インターフェース定義
	// -------------------------------
	/**
	 * UIThread上で実行する処理
	 *
	 *
	 */
	public interface IRunnableUIThread {
		public void run();
	}

	/**
	 * Config Class FWConnectionConfigを持つ
	 *
	 */
	public static class Config implements Parcelable {
		// --------------------------
		// 設定値
		/** UUID取得用prefid */
		private String sharedKey;
		/**
		 * After construction this holds the decrypted text when IVs were given, and otherwise the
		 * argument as passed.
		 */
		private String accessKey;
		/** サービス名 */
		private String service;
		/**
		 * Passed unchanged to UuidManager as its access group.
		 */
		private String accessGroup;
		/** 端末のAndroidID */
		private String AndroidID;
		/** 言語設定(端末から) */
		private String locale;
		/** ログインサーバーのHost名 */
		private String loginHost;
		/**
		 * Empty when one of the createInstance overloads without a version was used.
		 */
		private String loginVersion;
		/** FrameworkConnection用の設定 */
		private FrameworkConnection.Config frameworkConnectionConfig;
		/** 外部ストレージの絶対パス {外部ストレージ}/{package名} */
		private String externalStoragePath;
		/** 外部ストレージの絶対パス {外部ストレージ}/{service名} */
		private String externalSharedStoragePath;

		/** 1ならデバッグモード */
		private int is_debug = 0;

		/**
		 * Config クラス コンストラクタ
		 *
		 * @param context
		 *            コンテキスト
		 * @param loginHost
		 *            ログインサーバーのホスト名（ex. login.example.com ) プロトコル不要
		 * @param accessKey
		 *            ログインサーバーの暗号化キー
		 * @param service_name
		 *            サービス名
		 * @param debug
		 *            デバッグフラグ
		 * @throws MobaFrameworkException
		 *             内部例外
		 */
		@TargetApi(9)
		private Config(Context context, String loginHost, String loginVersion,
				String accessKey, String accessKeyIv, String sharedKey,
				String sharedKeyIV, String service_name, String accessGroup,
				String productKey, boolean debug) throws MobaFrameworkException {
			// The keys are used as given only when both IVs are empty strings. If either IV is
			// non-empty, both keys and both IVs are Base64-decoded and decrypted, so all four must
			// then be valid Base64. A null IV throws NullPointerException at the equals check.
			super();

			// デバッグモードの設定
			setDebugMode(debug);

			// 設定値の初期設定
			this.loginHost = loginHost;
			this.loginVersion = loginVersion;
			// AndroidIDの設定
			this.AndroidID = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// deviceLocale
			this.locale = Locale.getDefault().getLanguage() + "_"
					+ Locale.getDefault().getCountry();
			DLog.debug("DeviceLocale: " + this.locale);
			// 外部ストレージフルパスの取得
			this.externalStoragePath = Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/"
					+ context.getPackageName();
			// The path is built from service_name without checks; a null service_name gives a path
			// ending in /null.
			this.externalSharedStoragePath = Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + service_name;
			DLog.debug("externalStoragePath: " + this.externalStoragePath);
			DLog.debug("externalSharedStoragePath: "
					+ this.externalSharedStoragePath);

			// 引数のIVが両方とも無い場合は、暗号化無しで、引数のKEYのまま値設定になる
			if (sharedKeyIV.equals("") && accessKeyIv.equals("")) {
				// Plain branch: the keys are kept as passed, and productKey is never examined.
				this.sharedKey = sharedKey;
				this.accessKey = accessKey;

			} else {
				// Stays null unless the SHA-1 digest of a signing certificate, Base64-encoded with
				// NO_WRAP, equals productKey exactly. The MD5 digest of that same certificate,
				// which is 16 bytes, then becomes the decryption key.
				byte[] key_signature = null;
				// 証明書のSHA1ダイジェストがproductKeyと一致するかで判断する
				try {
					PackageInfo info;
					// GET_SIGNATURES fills info.signatures with the certificates of the installed
					// package. A NameNotFoundException is turned into MobaFrameworkException(9).
					info = context.getPackageManager().getPackageInfo(
							context.getPackageName(),
							PackageManager.GET_SIGNATURES);
					DLog.debug("PackageName : " + context.getPackageName());
					// PackageInfoに含まれたSignatureがあるだけ繰り返す
					for (Signature signature : info.signatures) {
						DLog.debug("LOOP START");
						// SHA1ダイジェストをBase64化する
						String base64_sig = Base64.encodeToString(
								FrameworkUtility.digestSHA1(signature
										.toByteArray()), Base64.NO_WRAP);
						DLog.debug("sign: '" + productKey + "' / '"
								+ base64_sig + "' / "
								+ base64_sig.equals(productKey));
						// 一致した証明書のみ使用する
						if (base64_sig.equals(productKey)) {
							DLog.debug("base64_sig.equals(signature) ここまで通った");
							// 証明書のMD5ダイジェストを復号鍵とする
							key_signature = FrameworkUtility
									.digestMD5(signature.toByteArray());
							// The first matching certificate is used; any later ones are not
							// checked.
							break;
						}
						DLog.debug("LOOP");
					}
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
					throw new MobaFrameworkException(9);
				}
				DLog.debug("key_signature == null || key_signature.length == 0");
				// With no match, or an empty digest, construction stops with "signature not
				// found". So when IVs are set, a build signed with a certificate whose SHA-1
				// differs from productKey cannot create a Config.
				if ((key_signature == null || key_signature.length == 0)) {
					DLog.debug("signature not found");
					throw new MobaFrameworkException("signature not found");
				}

				// Base64デコードしたkeyとIVを署名由来の鍵で復号
				byte[] stringbyte = CryptoAES.decryptoData(
						Base64.decode(sharedKey, Base64.NO_WRAP),
						key_signature,
						Base64.decode(sharedKeyIV, Base64.NO_WRAP));

				// それをStringにもどす
				this.sharedKey = new String(stringbyte);
				// 同じ鍵を使って、accessKeyをStringに変換
				byte[] access_stringbyte = CryptoAES.decryptoData(Base64
						.decode(accessKey, Base64.NO_WRAP), key_signature,
						Base64.decode(accessKeyIv, Base64.NO_WRAP));

				// new String decodes the decrypted bytes with the platform default charset, for
				// the shared key just above and for the access key here.
				this.accessKey = new String(access_stringbyte);
			}
			// Stored as given in both branches; the same service_name was already used for
			// externalSharedStoragePath.
			this.service = service_name;
			this.accessGroup = accessGroup;

			// FrameworkConnection用のConfig
			this.frameworkConnectionConfig = new FrameworkConnection.Config();
		}

		/**
		 * Parcelでの復元用コンストラクタ
		 *
		 * @param parcel
		 */
		private Config(Parcel parcel) {
			// Fields are read in exactly the order writeToParcel writes them. Adding or reordering
			// a field means changing both places together.
			this.AndroidID = parcel.readString();
			this.sharedKey = parcel.readString();
			this.accessKey = parcel.readString();
			this.service = parcel.readString();
			this.accessGroup = parcel.readString();
			this.loginHost = parcel.readString();
			this.loginVersion = parcel.readString();
			this.externalStoragePath = parcel.readString();
			this.externalSharedStoragePath = parcel.readString();
			this.locale = parcel.readString();
			this.is_debug = parcel.readInt();
			// readParcelable uses the class loader of FrameworkConnection.Config to find its
			// CREATOR, and returns null if null was written.
			this.frameworkConnectionConfig = parcel
					.readParcelable(FrameworkConnection.Config.class
							.getClassLoader());
		}

		/**
		 * FrameworkConnection Config
		 *
		 * @return
		 */
		public FrameworkConnection.Config getFrameworkConnectionConfig() {
			return this.frameworkConnectionConfig;
		}

		/**
		 * デバッグ構造のセット
		 *
		 * @param debugMode
		 */
		public void setDebugMode(boolean debugMode) {
			// Stored as 1 or 0; writeToParcel writes it as an int and the Parcel constructor reads
			// it back the same way.
			this.is_debug = (debugMode) ? 1 : 0;
		}

		/**
		 * デバッグ構造の有無
		 *
		 * @return
		 */
		public boolean isDebugMode() {
			// Only the value 1 counts as debug; any other int read from a Parcel means false.
			return (this.is_debug == 1) ? true : false;
		}

		/**
		 * デバッグ情報の出力
		 */
		public void debugInfo() {
			// Key values are shown only as **** when set and null when not. Locale and
			// frameworkConnectionConfig are left out of this output.
			DLog.debug(new String[] { "MobaFramework Config -----",
					"  AndroidID: " + AndroidID,
					"  sharedKey: " + (sharedKey == null ? null : "****"),
					"  accessKey: " + (accessKey == null ? null : "****"),
					"  service: " + service,
					"  accessGroup: " + accessGroup,
					"  loginHost: " + loginHost,
					"  loginVersion: " + loginVersion,
					"  externalStoragePath: " + externalStoragePath,
					"  externalSharedStoragePath: "
							+ externalSharedStoragePath,
					"  is_debug: " + is_debug });
		}

		// ----------------------------------
		// Parcelableメソッド
		@Override
		public int describeContents() {
			// None of the fields are file descriptors, so 0.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes the stored fields, not the constructor inputs. A Config rebuilt from the
			// Parcel therefore repeats no signature check or decryption and holds the same key
			// values.
			dest.writeString(this.AndroidID);
			dest.writeString(this.sharedKey);
			dest.writeString(this.accessKey);
			dest.writeString(this.service);
			dest.writeString(this.accessGroup);
			dest.writeString(this.loginHost);
			dest.writeString(this.loginVersion);
			dest.writeString(this.externalStoragePath);
			dest.writeString(this.externalSharedStoragePath);
			dest.writeString(this.locale);
			dest.writeInt(this.is_debug);
			dest.writeParcelable(this.frameworkConnectionConfig, flags);
		}

		// ----------------------------------
		// Parcelロードメソッド
		public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
			@Override
			public Config createFromParcel(Parcel in) {
				// Goes through the private Parcel constructor, which needs no Context and repeats
				// none of the device lookups.
				return new Config(in);
			}

			@Override
			public Config[] newArray(int size) {
				// The array is created with every element null.
				return new Config[size];
			}
		};

	}

}
