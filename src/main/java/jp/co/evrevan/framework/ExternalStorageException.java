/*
 * IOException subtype that carries only a message, with a fixed serialization id.
 */
package jp.co.evrevan.framework;

import java.io.IOException;

public class ExternalStorageException extends IOException {

	public ExternalStorageException(String message) {
		super(message);
	}

	private static final long serialVersionUID = -1820886504379075988L;
}
