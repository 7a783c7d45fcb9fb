package jp.co.evrevan.framework;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 16-byte IV. A byte[] key is used as it is (an MD5 digest gives
 * AES-128); a String key uses its UTF-8 bytes.
 */
public class CryptoAES {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	public static byte[] generateIV() {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		return iv;
	}

	public static byte[] encryptoData(byte[] data, byte[] key, byte[] iv) {
		return crypt(Cipher.ENCRYPT_MODE, data, key, iv);
	}

	public static byte[] encryptoData(byte[] data, String key, byte[] iv) {
		return encryptoData(data, key.getBytes(StandardCharsets.UTF_8), iv);
	}

	/**
	 * Returns null on any failure: a wrong key, IV or padding.
	 */
	public static byte[] decryptoData(byte[] data, byte[] key, byte[] iv) {
		return crypt(Cipher.DECRYPT_MODE, data, key, iv);
	}

	public static byte[] decryptoData(byte[] data, String key, byte[] iv) {
		return decryptoData(data, key.getBytes(StandardCharsets.UTF_8), iv);
	}

	private static byte[] crypt(int mode, byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			DLog.debug("crypto failed: " + e.getMessage());
			return null;
		}
	}
}
