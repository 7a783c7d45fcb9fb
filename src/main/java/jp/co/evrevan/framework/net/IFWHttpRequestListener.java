package jp.co.evrevan.framework.net;

/**
 * Receives a request's progress: the response headers, each chunk of the body, then the end.
 */
public interface IFWHttpRequestListener {
	void onRecieveData(byte[] buffer);

	void onReceiveResponce(FWHttpResponse info);

	/**
	 * The status was 400 or above.
	 */
	void onFailed(FWHttpResponse info);

	void onFinishLoading();
}
