package jp.co.evrevan.framework;

/**
 * エラーコード付きの例外
 *
 */
public class MobaFrameworkException extends Exception {
	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = -3345023528221070612L;
	/** エラーコード */
	private int errorCode = 0;

	/**
	 * コンストラクタ
	 * @param message エラーメッセージ
	 */
	public MobaFrameworkException(String message) {
		this(0, message);
	}

	/**
	 * コンストラクタ
	 * @param errorCode エラーコード
	 */
	public MobaFrameworkException(int errorCode) {
		this(errorCode, Error.ERROR_MSG.get(errorCode));
	}

	/**
	 * コンストラクタ
	 * @param errorCode エラーコード
	 * @param cause cause
	 */
	public MobaFrameworkException(int errorCode, Throwable cause) {
		this(errorCode, Error.ERROR_MSG.get(errorCode), cause);
	}

	/**
	 * コンストラクタ
	 * @param errorCode エラーコード
	 * @param message エラーメッセージ
	 */
	public MobaFrameworkException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * コンストラクタ
	 * @param message エラーメッセージ
	 * @param cause cause
	 */
	public MobaFrameworkException(String message, Throwable cause) {
		this(0, message, cause);
	}

	/**
	 * コンストラクタ
	 * @param errorCode エラーコード
	 * @param message エラーメッセージ
	 * @param cause cause
	 */
	public MobaFrameworkException(int errorCode, String message,
			Throwable cause) {
		super(message + " : " + cause.getMessage(), cause);
		this.errorCode = errorCode;
	}

	/**
	 * エラーコードを返す
	 */
	public int getErrorCode() {
		return this.errorCode;
	}
}
