package jp.co.evrevan.framework;

import java.io.IOException;

/**
 * Thrown when a file lock could not be taken.
 */
public class FileLockException extends IOException {

	private static final long serialVersionUID = -2706318420412470954L;

	public FileLockException() {
		super("file lock failed");
	}

}
