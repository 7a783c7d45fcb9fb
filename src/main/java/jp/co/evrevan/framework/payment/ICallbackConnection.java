package jp.co.evrevan.framework.payment;

/**
 * A failure arrives either as a store response code or as an exception.
 */
public interface ICallbackConnection {

	/**
	 *  サービスへの接続に成功した。ユーザーが申し込みを行える状態です。
	 */
	public void onServiceConnected();

	/**
	 * billingServiceが無効な場合の処理
	 */
	public void onServiceDisconnected();

	/**
	 * サービスへの接続に失敗。
	 * @param response
	 */
	public void onServiceConnectFailed(int response);

	/**
	 * サービスへの接続に失敗。例外が発生した場合。
	 * @param e
	 */
	public void onServiceException(Exception e);
}
