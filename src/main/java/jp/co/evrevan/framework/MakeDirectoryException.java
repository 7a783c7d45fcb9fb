/*
 * IOException subtype with only a message, so IOException handlers catch it.
 */
package jp.co.evrevan.framework;

import java.io.IOException;

public class MakeDirectoryException extends IOException {

	private static final long serialVersionUID = 8151827501553018650L;

	public MakeDirectoryException(String message) {
		super(message);
	}

}
