/*
 * Checked error for KeyStorage failures; the two-argument form appends the cause's message after a
 * colon.
 */
package jp.co.evrevan.framework;

public class KeyStorageException extends Exception {

	private static final long serialVersionUID = 8100548917283040158L;

	public KeyStorageException(String message) {
		super(message);
	}
	
	public KeyStorageException(String message, Exception ex) {
		super(message+":"+ex.getMessage(), ex);
	}
}
