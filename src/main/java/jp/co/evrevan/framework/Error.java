/*
 * Maps MobaFrameworkException's error codes to English messages, filled once in a static block.
 */
package jp.co.evrevan.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages for the error codes of MobaFrameworkException. 103 and 105 are format strings that
 * take one argument.
 */
public class Error {
	/**
	 * The codes have gaps, so get returns null for any code not put here, such as 5 or 101.
	 */
	public static final Map<Integer, String> ERROR_MSG = new HashMap<Integer, String>();

	static {
		// FrameworkConnectionTest expects code 1 when the login server refuses.
		ERROR_MSG.put(1, "failed to get the base host from the login server");
		ERROR_MSG.put(2, "login host is not set");
		ERROR_MSG.put(3, "callback is null");
		ERROR_MSG.put(4, "base host is not set up");
		ERROR_MSG.put(9, "package signatures could not be read");
		ERROR_MSG.put(102, "billing service remote call failed");
		ERROR_MSG.put(103, "billing service returned response code %d");
		ERROR_MSG.put(104, "purchase screen could not be started");
		ERROR_MSG.put(105, "billing result is invalid: %s");
	}
}
