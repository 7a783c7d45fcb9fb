/*
 * Marks a KeyStorage load whose decryption returned null, so callers can catch it separately.
 */
package jp.co.evrevan.framework;

public class KeyStorageDecryptoException extends KeyStorageException {

	private static final long serialVersionUID = -497533038251551392L;

	public KeyStorageDecryptoException(String message) {
		super(message);
	}

}
