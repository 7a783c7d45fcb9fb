package jp.co.evrevan.framework;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys as an app ships them, made with javax.crypto: the test's signing certificate, its
 * digests, and values encrypted with them.
 */
public class Keys {
	public static final byte[] CERTIFICATE = "test signing certificate".getBytes(StandardCharsets.UTF_8);
	public static final String ACCESS_KEY = "0123456789abcdef";
	public static final String SHARED_KEY = "shared-key";
	public static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);

	public static byte[] digest(String algorithm, byte[] data) throws Exception {
		return MessageDigest.getInstance(algorithm).digest(data);
	}

	/** The Base64 SHA-1 of the certificate, as the app passes it for its signature. */
	public static String signature(byte[] certificate) throws Exception {
		return Base64.encodeToString(digest("SHA-1", certificate), Base64.NO_WRAP);
	}

	public static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	/** The Base64 of plain encrypted with the certificate's MD5 and IV. */
	public static String encryptWithCertificate(String plain) throws Exception {
		return Base64.encodeToString(aes(Cipher.ENCRYPT_MODE, digest("MD5", CERTIFICATE), IV, plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public static String ivBase64() {
		return Base64.encodeToString(IV, Base64.NO_WRAP);
	}
}
