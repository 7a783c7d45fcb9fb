package jp.co.evrevan.framework.auth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.evrevan.framework.CryptoAES;
import jp.co.evrevan.framework.util.FrameworkUtility;

/**
 * A key as the app ships it: key_crypt, encrypted with the signing certificate's MD5 digest and
 * key_iv (Base64), or plain when key_iv is empty.
 */
public class MFAccessKeyData {
	public String key_crypt = "";
	public String key_iv = "";

	public static MFAccessKeyData FromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		MFAccessKeyData data = new MFAccessKeyData();
		data.key_crypt = obj.getString("key_crypt");
		data.key_iv = obj.optString("key_iv");
		return data;
	}

	public byte[] getKeyIVByte() {
		return Base64.decode(key_iv, Base64.NO_WRAP);
	}

	/**
	 * The plain key: key_crypt decrypted with the signature digest, or key_crypt itself when
	 * key_iv is empty. Null when it cannot be decrypted.
	 */
	public String getKeyData(byte[] key_signature) {
		if (FrameworkUtility.empty(key_iv)) {
			return key_crypt;
		}
		byte[] plain = CryptoAES.decryptoData(Base64.decode(key_crypt, Base64.NO_WRAP), key_signature, getKeyIVByte());
		return plain == null ? null : new String(plain);
	}

	/**
	 * MD5 digest of the package's first signing certificate, or null when it has none.
	 */
	public static byte[] getKeySignature(Context context, String packageName) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) {
				return null;
			}
			return FrameworkUtility.digestMD5(signatures[0].toByteArray());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
