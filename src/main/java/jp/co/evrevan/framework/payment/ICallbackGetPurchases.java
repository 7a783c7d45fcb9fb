package jp.co.evrevan.framework.payment;

import java.util.ArrayList;
import java.util.Map;

/**
 * 購入済みのデータが取得できたかどうかのリスナ
 */
public interface ICallbackGetPurchases {
	/**
	 * 購入済みの商品があった場合。
	 * @param purchases
	 */
	void onSuccess(Map<String, ArrayList<String>> purchases);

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
