package jp.co.evrevan.framework.payment;

/**
 * Failure arrives either as an exception or as a store response code.
 */
public interface ICallbackRestorePaymentNum {
	void onRestoreNum(int num);

	/**
	 * フレームワークとしての復旧処理に失敗。
	 * @param e
	 */
	void onException(Exception e);

	/**
	 * ストアとの接続に失敗。
	 * @param response
	 */
	void onBindServiceFailed(int response);

}
