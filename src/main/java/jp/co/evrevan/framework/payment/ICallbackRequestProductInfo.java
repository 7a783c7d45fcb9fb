package jp.co.evrevan.framework.payment;

import java.util.ArrayList;
import java.util.Map;

/**
 * Results of a product details request. Invalid SKUs and products without a store ID are reported
 * separately from success.
 */
public interface ICallbackRequestProductInfo {
	void onProductRequestInfo(Map<String, FWProductInfo> productInfos);

	/**
	 * 申し込み時。本来あるべき商品が無い場合。
	 * sku不正の場合申し込み処理をキャンセルすべき
	 * @param skuList
	 */
	void onProductRequestInvalid(ArrayList<FWProductInfo> skuList);

	/**
	 * iabとのレスポンスで例外が発生した場合
	 * @param e
	 */
	void onProductRequestException(Exception e);

	/**
	 * サービスへの接続に失敗。
	 * @param response
	 */
	void onBindServiceFailed(int response);

	/**
	 * 申し込み時、該当する product_id にIABのIDが含まれない場合
	 * @param skuList
	 */
	void onProductRequestNotId(ArrayList<FWProductInfo> skuList);
}
