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
	 * Same as (exceptionId, string), but also records the result code.
	 */
	public FWBillingServiceException(int exceptionId, String string, int code) {
		this(exceptionId, string);
		this.resultCode = code;
	}

	public FWBillingServiceException(int exceptionId, String string) {
		super(exceptionId, string);
	}

	public FWBillingServiceException(int exceptionId, Throwable cause) {
		super(exceptionId, cause);
	}

	/**
	 * Same as (exceptionId, string, cause), but also records the result code.
	 */
	public FWBillingServiceException(int exceptionId, String string, Throwable cause, int code) {
		this(exceptionId, string, cause);
		this.resultCode = code;
	}

	public FWBillingServiceException(int exceptionId, String string, Throwable cause) {
		super(exceptionId, string, cause);
	}

}
