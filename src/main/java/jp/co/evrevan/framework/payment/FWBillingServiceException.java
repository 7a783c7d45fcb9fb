package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkException;

public class FWBillingServiceException extends MobaFrameworkException {

	private static final long serialVersionUID = -6178801612724965956L;

	/**
	 * -1 means no code was given; only the constructors taking a code set it.
	 */
	public int resultCode = -1;

	public FWBillingServiceException(int exceptionId) {
		super(exceptionId);
	}

	/**
	 * Same as (exceptionId, message), but also records the result code.
	 */
	public FWBillingServiceException(int exceptionId, String message, int code) {
		this(exceptionId, message);
		this.resultCode = code;
	}

	public FWBillingServiceException(int exceptionId, String message) {
		super(exceptionId, message);
	}

	public FWBillingServiceException(int exceptionId, Throwable cause) {
		super(exceptionId, cause);
	}

	/**
	 * Same as (exceptionId, message, cause), but also records the result code.
	 */
	public FWBillingServiceException(int exceptionId, String message, Throwable cause, int code) {
		this(exceptionId, message, cause);
		this.resultCode = code;
	}

	public FWBillingServiceException(int exceptionId, String message, Throwable cause) {
		super(exceptionId, message, cause);
	}

}
