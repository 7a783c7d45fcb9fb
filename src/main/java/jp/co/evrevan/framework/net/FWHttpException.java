/*
 * Checked exception for HTTP failures. Only the connection constructor records the status code and
 * server message; otherwise they stay 0 and null.
 */
package jp.co.evrevan.framework.net;

import java.io.IOException;
import java.net.HttpURLConnection;

public class FWHttpException extends Exception {

	private static final long serialVersionUID = 9077395896355926540L;
	int status_code;
	String message;

	public FWHttpException(String message) {
		super(message);
	}

	/**
	 * Reading the status may itself throw IOException, which callers must also handle.
	 */
	public FWHttpException(HttpURLConnection con, String message)
			throws IOException {
		super(message);
		this.status_code = con.getResponseCode();
		this.message = con.getResponseMessage();
	}

	public int getHttpStatusCode() {
		return this.status_code;
	}

	public String getHttpMessage() {
		return this.message;
	}

}
