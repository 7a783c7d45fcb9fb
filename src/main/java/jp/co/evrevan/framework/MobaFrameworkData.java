/*
 * Parses a JSON response into public fields: the result flag, code, message, and the base64url
 * fields data and sysdata. Each of the two fields is decoded into bytes, a string and a JSON
 * object. A missing or malformed item leaves only its own fields at their defaults, and null or
 * non-JSON input leaves all of them.
 */
package jp.co.evrevan.framework;

import java.util.Map;

import jp.co.evrevan.framework.util.FrameworkUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BKにリクエストした結果をセットするクラス。デフォルト値の属性として保持する。
 * 
 */
public class MobaFrameworkData {
	
	/** 成功ならtrue / 失敗ならfalse */
	public boolean isEnable = false;
	
	/** レスポンスのコード. デフォルトは-999 */
	public int returnCode = -999;
	
	/** エラーメッセージ */
	public String message = "";

	public Map<String, Object> transportParam;
	
	//
	// returnDataはBKから受け取ったJSONの'data'をFrameworkUtility.decodeBase64Url()でデコードしたもの
	//
	
	public byte[] returnData = new byte[0];
	
	public String returnDataString = "";
	
	public JSONObject returnDataJson = new JSONObject();

	/*
	 * 以下、出力項目'sysdata'解析用
	 */
	
	public byte[] returnSysData = new byte[0];
	
	public String returnSysDataString = "";

	public JSONObject returnSysDataJson = new JSONObject();
	
	/**
	 * コンストラクタ
	 */
	public MobaFrameworkData() {}
	
	/**
	 * コンストラクタ
	 * bkのレスポンス結果を解析しデフォルト値に保持する。
	 * @param datas bkのリクエスト結果
	 */
	public MobaFrameworkData(byte[] datas) {
		this();
		
		if (datas == null) return;

		JSONObject res = null;
		byte[] decordata = null;

		/*
		 * 出力結果解析
		 */
		try {
			// Decoded with the platform default charset.
			res = new JSONObject(new String(datas));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		/*
		 * 出力項目解析
		 */
		if (res == null) {
			return;
		}

		// 出力項目'result'を解析
		try {
			// True only when "result" reads as "1".
			this.isEnable = res.getString("result").equals("1");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 出力項目'code'を解析
		try {
			// Code and message share one try, so a missing code leaves message at "".
			this.returnCode = res.getInt("code");
			this.message = res.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 出力項目'data'を解析
		decordata = new byte[0];
		try {
			// A missing "data" leaves an empty array, giving an empty string and an empty JSON
			// object.
			decordata = FrameworkUtility.decodeBase64Url(res.getString("data"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.returnData = decordata;
		String tmp = new String(this.returnData);
		this.returnDataString = tmp;
		try {
			// A non-object payload resets only the JSON field; the raw bytes and string are kept.
			this.returnDataJson = new JSONObject(tmp);
		} catch (JSONException e) {
			this.returnDataJson = new JSONObject();
		}

		// 出力項目'sysdata'を解析
		decordata = new byte[0];
		// Same steps as for "data".
		try {
			decordata = FrameworkUtility.decodeBase64Url(res
					.getString("sysdata"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.returnSysData = decordata;
		tmp = new String(this.returnSysData);
		this.returnSysDataString = tmp;
		try {
			this.returnSysDataJson = new JSONObject(tmp);
		} catch (JSONException e) {
			this.returnSysDataJson = new JSONObject();
		}

	}
}
