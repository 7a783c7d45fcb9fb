package jp.co.evrevan.framework.net;

/**
 * Connection settings shared by every request.
 */
public class FWHttpConfig {
	/** Connect and read timeout, in ms. */
	public int timeout = 30000;
}
