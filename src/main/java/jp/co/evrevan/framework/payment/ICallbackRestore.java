/*
 * Callbacks for a purchase restore that goes through a server request: one before the request, one
 * on failure and one after a response, each returning a boolean. It also has a completion call, an
 * exception hook and a bind-failure hook.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.net.FWHttpResponse;

public interface ICallbackRestore {
	boolean onRestorePrepareRequest(FWPurchaseData purchaseData);

	boolean onRestoreFailed(FWPurchaseData purchaseData, MobaFrameworkData errorData, FWHttpResponse info);

	boolean onRestorePostRequest(FWPurchaseData purchaseData, MobaFrameworkData responseData, FWHttpResponse info);

	// とりあえず完了しても失敗しても呼ばれるメソッド。
	void onRestoreFinished();

	void onException(Exception e);

	/**
	 * 接続に失敗。
	 * @param response
	 */
	void onBindServiceFailed(int response);
}
