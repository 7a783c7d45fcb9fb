package jp.co.evrevan.framework.payment;

/**
 * A consume failure arrives either as a response code or as an exception.
 */
public interface ICallbackConsumePurchase {
	/**
	 * 消費(consume)に成功
	 */
	void onConsumeSuccess();

	/**
	 * BindService に失敗
	 * @param response
	 */
	void onBindServiceFailed(int response);

	/**
	 * 消費(consume)が失敗した場合の処理。
	 * @param response
	 */
	void onConsumeFailed(int response);

	/**
	 * consume に失敗。例外が発生した場合。
	 * @param e
	 */
	void onConsumeException(Exception e);
}
