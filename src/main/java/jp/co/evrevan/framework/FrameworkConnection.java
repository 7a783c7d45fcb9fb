/*
 * Sends signed, partly encrypted HTTP requests to a backend and loads its pages into WebViews,
 * using the shared connection settings held in Config. Page/action calls first resolve the base
 * host with setupBaseHostPath, which asks the login host for a URL; the login host must be set
 * first. _fetchRequest then adds identity headers and a request hash, but only for URLs starting
 * with a registered prefix in targetUrlList. For those URLs it also decrypts responses marked
 * MODE=1 with the access key and the IV it sent. The auth helpers encrypt a small JSON payload
 * with a fresh IV and post it to auth actions.
 */
package jp.co.evrevan.framework;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import jp.co.evrevan.framework.net.FWHttpConnection;
import jp.co.evrevan.framework.net.FWHttpException;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.net.IFWHttpRequestListener;
import jp.co.evrevan.framework.util.FrameworkUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameworkConnection {
	/**
	 * Holds all connection state so it can be passed in a Parcel; the setters of the outer class
	 * change these fields directly.
	 */
	public static class Config implements Parcelable {
		private String baseHostPath;
		/**
		 * Values of zero or less mean no debug header is sent.
		 */
		private int debugSocialId;
		private String loginHostPath;
		private String loginVersion;
		private String serverAccessKey;
		/**
		 * Key/value pairs written into the WebView cookie store for a matched host by
		 * setCookieToWebkit.
		 */
		private HashMap<String, String> cookie = new HashMap<String, String>();
		/**
		 * URL prefixes that get headers, cookies and response decryption; duplicates are kept, and
		 * lookups use the first match.
		 */
		private ArrayList<String> targetUrlList = new ArrayList<String>();
		
		Config() {
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; changing one order without
		 * the other corrupts every field after the change.
		 */
		private Config(Parcel src) {
			this.baseHostPath = src.readString();
			this.debugSocialId = src.readInt();
			this.loginHostPath = src.readString();
			this.loginVersion = src.readString();
			this.serverAccessKey = src.readString();
			
			Bundle bundle = src.readBundle();
			// The Bundle carries both collections as Serializable values, so they come back under
			// the same keys they were put with.
			this.cookie = (HashMap<String, String>)bundle.getSerializable("cookie");
			this.targetUrlList = (ArrayList<String>)bundle.getSerializable("targetUrlList");
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(baseHostPath);
			dest.writeInt(debugSocialId);
			dest.writeString(loginHostPath);
			dest.writeString(loginVersion);
			dest.writeString(serverAccessKey);
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("cookie", cookie);
			bundle.putSerializable("targetUrlList", targetUrlList);
			dest.writeBundle(bundle);
		}
		
		/**
		 * Required by Parcel to rebuild Config instances on the receiving side.
		 */
		public static final Parcelable.Creator<Config> CREATOR =
			new Parcelable.Creator<Config>() {
				public Config createFromParcel(Parcel src) {
					return new Config(src);
				}
	
				public Config[] newArray(int size) {
					return new Config[size];
				}
			};
	}
	
	/**
	 * Stored by reference, so every setter here changes the same Config object the caller passed
	 * in.
	 */
	private Config config;
	private MobaFrameworkLib parent;
	
	public FrameworkConnection(MobaFrameworkLib parent) {
		// Takes its settings from the Config held by the parent library object.
		this(parent, parent.getConfig().getFrameworkConnectionConfig());
	}
	
	public FrameworkConnection(MobaFrameworkLib parent, Config config) {
		this.parent = parent;
		this.config = config;
	}
	
	public Config getConfig() {
		return this.config;
	}
	
	/**
	 * UUID calls are passed straight to the parent's UUID manager; getHeaderJson reads both values
	 * on every request.
	 */
	public String getUUID() {
		return parent.getUuidManager().getUUID();
	}
	
	public String getSharedUUID() {
		return parent.getUuidManager().getSharedUUID();
	}
	
	public String resetUUID() {
		return parent.getUuidManager().resetUUID();
	}
	
	public void setAccessKey(String key) {
		this.config.serverAccessKey = key;
	}
	
	/**
	 * Outside debug mode the id is forced to 0, so makeAccessHeaders leaves out the debug header
	 * and setCookieToWebkit writes an empty social_id.
	 */
	public void setDebugSocialId(int TargetSocialId) {
		if (this.parent.isDebugMode()) {
			this.config.debugSocialId = TargetSocialId;
		}
		else {
			this.config.debugSocialId = 0;
		}
	}
	
	public int getDebugSocialId() {
		return this.config.debugSocialId;
	}
	
	/**
	 * 通信に使うヘッダを生成してを返す
	 * @return HashMapに入ったヘッダ
	 */
	public Map<String, String> makeAccessHeaders()
	{
		// Is "" when the UUID is empty, and the header is still sent with that empty value.
		String headerJson = getHeaderJson();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Evrevan", "1");
		headers.put("X-Evrevan-header", headerJson);
		
		if (this.config.debugSocialId > 0) {
			headers.put("X-Evrevan-Debug-Social-Id", ""+this.config.debugSocialId);
		}
		
		return headers;
	}
	
	public void setLoginHostPath(String path) {
		DLog.debug("login host: " + path);
		this.config.loginHostPath = path;
		
		// Registers the login host as a target prefix, so requests and pages under it get headers
		// and cookies.
		addFrameworkSite(path);
	}
	
	public void setLoginVersion(String version) {
		this.config.loginVersion = version;
	}
	
	public void setBaseHostPath(String path) {
		this.config.baseHostPath = path;
		addFrameworkSite(path);
	}
	
	/**
	 * Locked on the list because checkingTargetHostUrl can scan it from a background task;
	 * repeated calls append duplicates.
	 */
	public void addFrameworkSite(String path) {
		synchronized (this.config.targetUrlList) {
			this.config.targetUrlList.add(path);
		}
	}
	
	public String getBaseHostPath() {
		return this.config.baseHostPath;
	}
	
	public void setCookie(String key, String value) {
		this.config.cookie.put(key, value);
	}
	
	public String getCookie(String key) {
		return this.config.cookie.get(key);
	}
	
	public boolean isSetupedBaseHost() {
		// The host counts as set only when the path is non-empty.
		return !FrameworkUtility.empty(this.config.baseHostPath);
	}
	
	/**
	 * Returns true at once if the base host is known; otherwise it ends by returning true or by
	 * throwing, never by returning false.
	 */
	public boolean setupBaseHostPath() throws MobaFrameworkException {
		if (isSetupedBaseHost() == true) {
			return true;
		}
		
		// Without a login host there is nothing to ask, so it fails with code 2.
		if (FrameworkUtility.empty(this.config.loginHostPath)) {
			throw new MobaFrameworkException(2);
		}

		// A missing or empty login version falls back to the app's versionName from its package
		// info.
		if (this.config.loginVersion == null || this.config.loginVersion.equals("")) {
			PackageInfo packageInfo = this.parent.getPackageInfo();
			this.config.loginVersion = packageInfo.versionName;
		}
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("version", this.config.loginVersion);
		FWHttpResponse response = new FWHttpResponse();
		byte[] res;
		try {
			// This is a plain GET without the signed headers; the server is expected to answer
			// with JSON holding "url".
			res = FWHttpConnection.fetchRequest(this.config.loginHostPath, param,
					"GET", null, null, response);
			
			JSONObject jObj = new JSONObject(new String(res));
			
			DLog.debug(new String(res) + " / " + res.length);
			
			String url = jObj.getString("url");
			// With no URL, the server's error fields become the message, e.g. errorcode 503 and
			// errormessage "busy" give "503:busy"; optInt gives 0 when the code is missing.
			if (FrameworkUtility.empty(url)) {
				int errno = jObj.optInt("errorcode");
				String errstr = jObj.optString("errormessage");
				throw new MobaFrameworkException(
						1,
						errno + ":" + errstr);
			}
			
			DLog.debug("set basehost path: " + url);
			setBaseHostPath(url);
			return true;
		} catch (FWHttpException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		throw new MobaFrameworkException(1);
	}
	
	public boolean setupBaseHostPathFromLoginHost() {
		// Uses the login host as the base with no network call; nothing is added to targetUrlList
		// here.
		this.config.baseHostPath = this.config.loginHostPath;
		return true;
	}
	
	/**
	 * ユーザを紐づける (type = 0)
	 * @param socialKey ソーシャルごとにユニークなID
	 * @param socialID ソーシャルのID
	 * @param isChange 強制的に紐づけるかどうか (force)
	 */
	public MobaFrameworkData authnationKeywordByUUID(String socialKey, String socialID, boolean isChange) throws MobaFrameworkException {
		return authnationKeywordByUUID(socialKey, socialID, Define.REGIST_TYPE_OTHERS, isChange);
	}
	
	/**
	 * ユーザーを紐づける (type = 指定)
	 * @param socialKey ソーシャルごとにユニークなID
	 * @param socialID ソーシャルのID
	 * @param type ソーシャルのタイプ
	 * @param isChange 強制的に紐づけるかどうか (force)
	 */
	public MobaFrameworkData authnationKeywordByUUID(String socialKey, String socialID, int type, boolean isChange) throws MobaFrameworkException {
		// Each call uses a fresh IV; it is sent Base64URL-encoded next to the ciphertext so the
		// server can decrypt the payload.
		byte[] iv = CryptoAES.generateIV();
		
		JSONObject json = new JSONObject();
		try {
			json.put("key", socialKey);
			json.put("pass", socialID);
			json.put("type", ""+type);
			json.put("result", "1");
			// force carries isChange in the string form that booleanToString produces.
			json.put("force", FrameworkUtility.booleanToString(isChange));
		} catch (JSONException e) {
			e.printStackTrace();
			// A local JSON failure returns an empty data object instead of throwing.
			return new MobaFrameworkData();
		}
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("key", encrypt(json, iv));
		param.put("iv", FrameworkUtility.encodeBase64Url(iv));

		// Throws only when base-host setup fails; transport failures come back as a null body.
		byte[] res = this.requestPost("auth", "registkey", param, null);
		
		return new MobaFrameworkData(res);
	}
	
	/**
	 * ソーシャルIDからユーザを結びつける (type = 0)
	 * @param socialKey ソーシャルIDごとにユニークなID
	 * @param socialID ソーシャルID
	 * @return サーバの応答データ
	 */
	public MobaFrameworkData authnationUUIDByKeyword(String socialKey, String socialID) throws MobaFrameworkException {
		// Uses the same encrypted-payload scheme as the registration above, but without a force
		// flag.
		return authnationUUIDByKeyword(socialKey, socialID, Define.REGIST_TYPE_OTHERS);
	}
	
	/**
	 * ソーシャルIDからユーザを結びつける (type=指定)
	 * @param socialKey
	 * @param socialID
	 * @param type ソーシャルのタイプ
	 * @return サーバの応答データ
	 */
	public MobaFrameworkData authnationUUIDByKeyword(String socialKey, String socialID, int type) throws MobaFrameworkException {
		byte[] iv = CryptoAES.generateIV();
		
		JSONObject json = new JSONObject();
		try {
			json.put("key", socialKey);
			json.put("pass", socialID);
			json.put("result", "1");
			json.put("type", ""+type);
		} catch (JSONException e) {
			e.printStackTrace();
			return new MobaFrameworkData();
		}
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("key", encrypt(json, iv));
		param.put("iv", FrameworkUtility.encodeBase64Url(iv));

		byte[] res = requestPost("auth", "registuuid", param, null);
		
		return new MobaFrameworkData(res);
	}
	
	/**
	 * 指定のIDが登録済みかどうか
	 * @param type
	 * @param handoverCode
	 * @return 1:引継ぎ可能、
	 */
	public int isRegistedHandoverCode(String type, String handoverCode) {
		byte[] iv = CryptoAES.generateIV();
		
		JSONObject json = new JSONObject();
		try {
			json.put("handover_code", handoverCode);
			json.put("result", "1");
			json.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
			return -999;
		}
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("key", encrypt(json, iv));
		param.put("iv", FrameworkUtility.encodeBase64Url(iv));

		byte[] res;
		try {
			res = requestPost("auth", "isregistedhandover", param, null);
		} catch (MobaFrameworkException e) {
			e.printStackTrace();
			return -999;
		}
		
		MobaFrameworkData response = new MobaFrameworkData(res);
		if (response.isEnable == true) {
			return 1;
		}
		else {
			return response.returnCode;
		}
	}
	
	/**
	 * Same payload as the check above, but the server's returnCode is returned whether or not the
	 * response is enabled.
	 */
	public int unregistHandoverCode(String type, String handoverCode) {
		byte[] iv = CryptoAES.generateIV();
		
		JSONObject json = new JSONObject();
		try {
			json.put("handover_code", handoverCode);
			json.put("result", "1");
			json.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
			return -999;
		}
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("key", encrypt(json, iv));
		param.put("iv", FrameworkUtility.encodeBase64Url(iv));

		byte[] res;
		try {
			res = requestPost("auth", "unregisthandovercode", param, null);
		} catch (MobaFrameworkException e) {
			e.printStackTrace();
			return -999;
		}
		
		MobaFrameworkData response = new MobaFrameworkData(res);
		
		return response.returnCode;
	}


	private String makeGoogleAccountKeyword(String token) {
		 // Digests the token wrapped in a fixed prefix and suffix; the password below uses a
		 // different pair, so one token yields two different values.
		 return FrameworkUtility.digestMD5String("GoogleAccount:"+token+"lAY0ej.f0");
	}
	
	private String makeGoogleAccountPassword(String token) {
		return FrameworkUtility.digestMD5String("GoogleAccountPass:"+token+"-5TXphoy6");
	}
	
	public MobaFrameworkData authnationGoogleAccountByUUID(String token) throws MobaFrameworkException {
		// Always registers with force set to true.
		return authnationKeywordByUUID(makeGoogleAccountKeyword(token), makeGoogleAccountPassword(token), Define.REGIST_TYPE_GOOGLE_ACCOUNT, true);
	}
	
	public MobaFrameworkData authnationUUIDByGooleAccount(String token) throws MobaFrameworkException {
		return authnationUUIDByKeyword(makeGoogleAccountKeyword(token), makeGoogleAccountPassword(token), Define.REGIST_TYPE_GOOGLE_ACCOUNT);
	}
	
	/**
	 * 指定のGoogleAccountが登録済みかどうか
	 * @param token
	 * @return 1:引継ぎ可能、
	 */
	public int isRegistedGoogleAccountHandoverCode(String token) {
		// The handover code is the keyword and the password joined by "-".
		return isRegistedHandoverCode("googleaccount", makeGoogleAccountKeyword(token) + "-" + makeGoogleAccountPassword(token));
	}
	
	public int unregistGoogleAccountHandover(String token) {
		return unregistHandoverCode("googleaccount", makeGoogleAccountKeyword(token) + "-" + makeGoogleAccountPassword(token));
	}
	
	/**
	 * Page/action variants throw when the base host cannot be resolved; the URL variants never
	 * throw and report failure only as null.
	 */
	public byte[] requestGet(String page, String action, Map<String, Object> param, FWHttpResponse response) throws MobaFrameworkException
	{
		return _fetchRequest(page, action, param, response, "GET", null);
	}
	
	public byte[] requestGet(String url, Map<String, Object> param, FWHttpResponse response)
	{
		return _fetchRequest(url, param, response, "GET", null);
	}
	
	public void requestGetCallback(String page, String action, Map<String, Object> param, FWHttpResponse response,
			IFWHttpRequestListener listener) throws MobaFrameworkException
	{
		_fetchRequest(page, action, param, response, "GET",listener);
	}
	
	public void requestGetCallback(String url, Map<String, Object> param, FWHttpResponse response,
			IFWHttpRequestListener listener)
	{
		_fetchRequest(url, param, response, "GET",listener);
	}
	
	/**
	 * May make a blocking network call on first use through setupBaseHostPath. The built URL
	 * carries only f=page_action, and param goes to the HTTP layer.
	 */
	private byte[] _fetchRequest(String page,String action, Map<String, Object> param, FWHttpResponse response,
			String method, IFWHttpRequestListener listener)
			throws MobaFrameworkException {
		if (setupBaseHostPath() == false) {
			return null;
		}
		String url = makeUrl(page, action, null, this.config.baseHostPath);
		return _fetchRequest(url, param, response, method,listener);
	}
	
	private byte[] _fetchRequest(String url, Map<String, Object> param, FWHttpResponse response,
			String method, IFWHttpRequestListener listener)
	{
		// Defaults for non-target URLs: no headers and an empty IV, so the request goes out plain
		// and the body is returned untouched.
		Map<String, String> headers = new HashMap<String, String>();
		byte[] iv = new byte[]{};
		boolean result = false;
		
		String targetHost = checkingTargetHostUrl(url);
		if (FrameworkUtility.empty(targetHost) == false) {
			
			headers = makeAccessHeaders();
			
			// mobile
			iv = CryptoAES.generateIV();
			// The encoded IV must be at least 22 characters long, or the substring calls below
			// throw.
			String base = FrameworkUtility.encodeBase64(iv);
			
			String base64str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
			Random rnd = new Random();
			int match1 = rnd.nextInt(base64str.length());
			int match2 = rnd.nextInt(base64str.length());
			
			// Inserts two random Base64 characters at positions 2 and 15 and drops anything past
			// character 22, e.g. base "ABCDEFGHIJKLMNOPQRSTUVWX" with random x and y gives
			// "ABxCDEFGHIJKLMNyOPQRSTUV".
			String mobileHeader =
				base.substring(0, 2) + base64str.substring(match1, match1+1) +
				base.substring(2, 14) + base64str.substring(match2, match2+1) +
				base.substring(14, 22);
			
			headers.put("X-Evrevan-mobile", mobileHeader);
			
			// The salt is a digest of fresh random bytes, so each request's hash differs even for
			// identical URLs and params.
			String secret = FrameworkUtility.digestMD5String(CryptoAES.generateIV());
			String hash = makeValidateRequestHash(url, param, this.getConfig().serverAccessKey, secret);
			headers.put("X-Evrevan-base", hash);
			
			DLog.debug("request secret: " + secret);
			DLog.debug("request hash: " + hash);
			
			result = true;
		}
		
		try {
			byte[] responseB = FWHttpConnection.fetchRequest(url, param, method, headers, null, response,listener);
			
			// Only target-host responses are checked. If the body is at least 16 bytes and starts
			// with the six ASCII bytes "MODE=1", bytes 16 onward are decrypted with the access key
			// and the IV sent in the mobile header. Bytes 6 to 15 are skipped, so a 100-byte body
			// decrypts 84 bytes.
			if (result == true) {
				if (responseB.length >= 16)
				{
					byte[] modeHeader = new byte[6];
					System.arraycopy(responseB, 0, modeHeader, 0, modeHeader.length);
					String modeStr = new String(modeHeader);
					
					if (modeStr.equals("MODE=1")) {
						byte[] b = new byte[responseB.length - 16];
						System.arraycopy(responseB, 16, b, 0, b.length);
						
						responseB = CryptoAES.decryptoData(b, this.config.serverAccessKey, iv);
					}
				}				
			}
			
			return responseB;
		} catch (FWHttpException e) {
			e.printStackTrace();
			if (response != null) {
				response.setException(e);
			}
		}
		return null;
	}
	
	public byte[] requestPost(String page,String action, Map<String, Object> param, FWHttpResponse response) throws MobaFrameworkException
	{
		return _fetchRequest(page, action, param, response, "POST", null);
	}
	
	public void requestPostCallback(String page,String action, Map<String, Object> param, FWHttpResponse response,
			IFWHttpRequestListener listener) throws MobaFrameworkException
	{
		_fetchRequest(page, action, param, response, "POST",listener);
	}
	
	public byte[] requestPost(String url, Map<String, Object> param, FWHttpResponse response)
	{
		return _fetchRequest(url, param, response, "POST", null);
	}
	
	public void requestPostCallback(String url, Map<String, Object> param, FWHttpResponse response,
			IFWHttpRequestListener listener)
	{
		_fetchRequest(url, param, response, "POST",listener);
	}
	
	public byte[] requestMultiPost(String page,String action, Map<String, Object> param, FWHttpResponse response) throws MobaFrameworkException
	{
		// The "POST-MULTI" method string is passed unchanged to the HTTP layer.
		return _fetchRequest(page, action, param, response, "POST-MULTI", null);
	}
	
	public byte[] requestMultiPost(String url, Map<String, Object> param, FWHttpResponse response)
	{
		return _fetchRequest(url, param, response, "POST-MULTI", null);
	}
	
	public void requestMultiPostCallback(String page,String action, Map<String, Object> param, FWHttpResponse response,
			IFWHttpRequestListener listener) throws MobaFrameworkException
	{
		_fetchRequest(page, action, param, response, "POST-MULTI",listener);
	}
	
	public void requestMultiPostCallback(String url, Map<String, Object> param, FWHttpResponse response,
			IFWHttpRequestListener listener)
	{
		_fetchRequest(url, param, response, "POST-MULTI",listener);
	}
	
	/**
	 * webViewで非同期通信
	 * @param webView 対象となるWebView
	 * @param page 
	 * @param action
	 * @throws MobaFrameworkException
	 */
	public void loadWebView(WebView webView, String page, String action) throws MobaFrameworkException {
		loadWebView(webView, page, action, new HashMap<String, String>());
	}
	
	public void loadWebView(final WebView webView, final String page, final String action, final Map<String, String> params) throws MobaFrameworkException {
		// With a known base host the page loads right away; otherwise resolution runs in an
		// AsyncTask, because setupBaseHostPath does network I/O. Failures there are only printed.
		if (isSetupedBaseHost() == true) {
			final String url = makeUrl(page, action, params, this.config.baseHostPath);
			
			loadWebView(webView, url);
		}
		else {
			new AsyncTask<Void, Void ,Void>() {
				@Override
				protected Void doInBackground(Void... vs) {
					try {
						if (setupBaseHostPath() == false) {
							return null;
						}
						String url = makeUrl(page, action, params, config.baseHostPath);
						
						loadWebView(webView, url);
						
						return null;
					} catch (MobaFrameworkException e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		}
	}
	
	/**
	 * webViewで非同期通信
	 * @param webView 対象となるWebView
	 * @param url 
	 * @throws MobaFrameworkException
	 */
	public void loadWebView(WebView webView, String url) throws MobaFrameworkException
	{
		loadWebView(webView, url, false);
	}
	
	/**
	 * The retry flag stops a loop: the background task calls back with retry set, so a base host
	 * that is still unset throws code 4 instead of starting another task.
	 */
	private void loadWebView(final WebView webView, final String url, boolean retry) throws MobaFrameworkException {
		if (isSetupedBaseHost() == true) {
			
			final Map<String, String> headers;
			String targetHost = checkingTargetHostUrl(url);
			// Headers and cookies are added only when the URL matches a registered prefix; other
			// URLs load with an empty header map.
			if (FrameworkUtility.empty(targetHost) == false) {
				DLog.debug("set header and cookie");
				
				headers = makeAccessHeaders();
				
				setCookieToWebkit(targetHost);
			}
			else {
				DLog.debug("no header to host: " + url);
				
				headers = new HashMap<String, String>();
			}
			
			DLog.debug("load webview " + url);
			
			// loadUrl must run on the UI thread, so it is posted through the parent using the
			// WebView's own handler.
			parent.runUIThread(webView.getHandler(), new MobaFrameworkLib.IRunnableUIThread() {
				
				@Override
				public void run() {
					webView.loadUrl(url, headers);
				}
			});
		}
		else {
			if (retry == true) {
				throw new MobaFrameworkException(4);
			}
			else {
				new AsyncTask<Void, Void ,Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							if (setupBaseHostPath() == false) {
								return null;
							}
							
							loadWebView(webView, url, true);
							
							return null;
						} catch (MobaFrameworkException e) {
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		}
	}
	
	
	private String makeUrl(String page,String action, Map<String, String> param, String baseHostPath)
	{
		// E.g. base B, page "user", action "top" and {a=1} give "B/?f=user_top&a=1".
		return baseHostPath + "/?f=" + page + "_" + action + makeParam(param);
	}
	
	/**
	 * Keys and values are appended without URL-encoding, in the map's iteration order; null or
	 * empty maps add nothing.
	 */
	private String makeParam(Map<String, String> param)
	{
		if (param == null || param.size() == 0) {
			return "";
		}
		StringBuilder url = new StringBuilder();
		
		for (Map.Entry<String, String> e : param.entrySet()) {
			url.append("&");
			url.append(e.getKey());
			url.append("=");
			url.append(e.getValue());
		}
		
		return url.toString();
	}
	
	private void setCookieToWebkit(String targetHost) {
		// social_id is overwritten before every sync: the debug id in debug mode when it is
		// positive, otherwise empty.
		if (this.parent.isDebugMode() && this.config.debugSocialId > 0) {
			setCookie("social_id", ""+this.config.debugSocialId);
		}
		else {
			setCookie("social_id", "");
		}
		
		CookieSyncManager.getInstance().startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		for (Map.Entry<String, String> cookie : this.config.cookie.entrySet()) {
			// Each stored cookie is set against the matched prefix as the cookie URL, and a sync
			// is requested after each one.
			cookieManager.setCookie(targetHost, cookie.getKey() + "=" + cookie.getValue());
			CookieSyncManager.getInstance().sync();
		}
		CookieSyncManager.getInstance().stopSync();
		
		DLog.debug("new cookie by storage: " + CookieManager.getInstance().getCookie(targetHost));
	}
	
	/**
	 * Plain prefix match that returns the first non-empty entry the URL starts with, or "" when
	 * none match; callers treat "" as not a framework host.
	 */
	private String checkingTargetHostUrl(String url) {
		synchronized (this.config.targetUrlList) {
			for (String target : this.config.targetUrlList) {
				DLog.debug("check host:" + target + " / " + url);
				
				if (FrameworkUtility.empty(target) == false && url.startsWith(target) == true) {
					return target;
				}
			}
		}
		return "";
	}
	
	private String getHeaderJson()
	{
		// Both UUIDs are encrypted with one shared IV, which is sent in the JSON so the server can
		// decrypt both.
		byte[] iv = CryptoAES.generateIV();
		String headerJson = "";
		String uuidS = getUUID();
		String sharedUuidS = getSharedUUID();
		
		String uuid = encrypt(uuidS.getBytes(), iv);
		String sharedUuid = encrypt(sharedUuidS.getBytes(), iv);
		
		String base64iv = FrameworkUtility.encodeBase64Url(iv);
		
		DLog.debug("uuid: " + uuidS + " iv:" + FrameworkUtility.digestMD5(iv));
		
		// The check runs after encryption; an empty UUID makes the whole header "".
		if (FrameworkUtility.empty(uuidS)) {
			DLog.error("get uuid failed");
			return "";
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put("iv", base64iv);
			json.put("uuid", uuid);
			json.put("shared_uuid", sharedUuid);
			json.put("result", "1");
			
			// The JSON is Base64URL-encoded as a whole so it fits in a single header value.
			headerJson = FrameworkUtility.encodeBase64Url(json.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return headerJson;
	}
	
	private String encrypt(byte[] src, byte[] iv)
	{
		// Needs serverAccessKey to be set through setAccessKey before any encrypted payload or
		// header is built.
		return FrameworkUtility.encodeBase64Url(CryptoAES.encryptoData(src, this.config.serverAccessKey, iv));
	}
	
	private String encrypt(JSONObject src, byte[] iv)
	{
		return encrypt(src.toString().getBytes(), iv);
	}
	
	private static String makeValidateRequestHash(String url, Map<String, Object> param, String key, String salt)
	{
		int paramPos = url.indexOf("?");
		String targetPath = paramPos < 0 ? url : url.substring(0, paramPos);
		String targetParam = paramPos < 0 ? "" : url.substring(paramPos+1);
		
		String[] sl = targetPath.split("://");
		// The URL must contain "://", otherwise sl has one element and this index throws.
		String realUrl = sl[1];
		
		// strip trailing slashes
		for (int i = realUrl.length()-1; i > -1; i--) {
			// Removes one '/' per pass while the last character is a slash, e.g. "h/api//" becomes
			// "h/api".
			if (realUrl.charAt(i) == '/') {
				realUrl = realUrl.substring(0, realUrl.length()-1);
			}
			else {
				break;
			}
		}
		
		// query and body parameters sorted by key
		TreeMap<String, Object> rquestMap = new TreeMap<String, Object>();
		String[] contentArr = targetParam.split("&");
		for (String s : contentArr) {
			// "a=b=c" keeps only "b" as the value, a key with no "=" maps to "", and pairs with an
			// empty key are skipped.
			String[] content = s.split("=");
			
			if (FrameworkUtility.empty(content[0])) {
				continue;
			}
			
			rquestMap.put(content[0], content.length > 1 ? content[1] : "");
		}
		
		if (param != null) {
			for (Map.Entry<String, Object> e : param.entrySet()) {
				if (FrameworkUtility.empty(e.getKey())) {
					continue;
				}
				
				// Body params overwrite query params with the same key, and values are joined
				// through their string form.
				rquestMap.put(e.getKey(), e.getValue());
			}
		}
		
		String query = "";
		for (Map.Entry<String, Object> request : rquestMap.entrySet()) {
			query += request.getKey() + "=" + request.getValue() + "&";
		}
		
		// Drops the trailing '&' and always puts "/" after the path, with "?" only when there are
		// params.
		url = realUrl + "/" + (FrameworkUtility.empty(query) ? "" : "?" + query.substring(0, query.length()-1));
		
		String newkey = key + url + salt;
		String encodeStr;
		try {
			// The whole string, access key included, is URL-encoded as UTF-8 before the digest.
			encodeStr = URLEncoder.encode(newkey, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
		
		String base64hash = FrameworkUtility.digestMD5String(encodeStr);
		
		// The salt is appended in plain form, so the receiver can split it off and recompute the
		// digest.
		return base64hash + salt;
	}
}
