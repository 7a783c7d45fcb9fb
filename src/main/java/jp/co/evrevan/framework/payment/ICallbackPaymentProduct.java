/*
 * Declares the five callbacks one purchase reports to: the purchase data goes to every callback
 * but the cancel, and the request callbacks also get the server's data and HTTP response.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.net.FWHttpResponse;

/**
 * Results of a purchase. The boolean hooks return false to stop the flow.
 */
public interface ICallbackPaymentProduct {
	boolean onPaymentTransactionPurchasedPrepareRequest(FWPurchaseData purchaseData);

	void onPaymentTransactionPurchasedRequestFailed(FWPurchaseData purchaseData, MobaFrameworkData errorData, FWHttpResponse info);

	boolean onPaymentTransactionPurchasedPostRequest(FWPurchaseData purchaseData, MobaFrameworkData responseData, FWHttpResponse info);

	void onPaymentTransactionPurchasedFinished(FWPurchaseData purchaseData, MobaFrameworkData responseData);

	void onPaymentTransactionCancel();
}
