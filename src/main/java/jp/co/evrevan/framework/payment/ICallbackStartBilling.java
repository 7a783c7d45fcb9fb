package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.net.FWHttpResponse;

/**
 * Server-side failures pass the product together with the response data and HTTP info.
 */
public interface ICallbackStartBilling {
	/**
	 * IAB の基本品を取得できた
	 * @param product
	 */
	void onSuccess(FWProductInfo product);

	void onItemAlreadyOwnerd(FWProductInfo product);

	/**
	 * サーバーへの申込完了が失敗。
	 */
	void onIsPurchaseFailed(FWProductInfo product, MobaFrameworkData exData, FWHttpResponse info);

	/**
	 * API通信のエラー
	 * @param e
	 */
	void onException(FWProductInfo product, Exception e);

	/**
	 * IAB アプリのインストールが正しく無い可能性があるエラー
	 * @param response
	 */
	void onBindServiceFailed(int response);
}
