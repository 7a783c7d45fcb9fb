package jp.co.evrevan.framework;

/**
 * Thrown when a wait between file lock attempts is interrupted.
 */
public class ThreadSleepException extends Exception {

	private static final long serialVersionUID = 2318127840465527303L;

	public ThreadSleepException() {
		super("thread sleep interrupted");
	}
}
