/*
 * Mutable holder for the status, message and declared length, which is -1 when unknown, copied
 * from a connection. The exception field is set separately.
 */
package jp.co.evrevan.framework.net;

import java.io.IOException;
import java.net.HttpURLConnection;

public class FWHttpResponse {

	public int code;
	public long contentsLength;
	public String message;
	public Exception exception;

	public void setConnectionResponce(HttpURLConnection con) throws IOException {
		this.code = con.getResponseCode();
		this.message = con.getResponseMessage();
		this.contentsLength = con.getContentLength();
	}

	public void setException(Exception e) {
		this.exception = e;
	}

}
