/*
 * Contract for a billing backend: bind with getIntent, pass the received binder to connect, then
 * call the billing methods, which throw RemoteException when the remote call fails.
 */
package jp.co.evrevan.framework.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IGooglePlayBillingService {
	/**
	 * Service接続完了時に呼び出されます。
	 * Serviceにバインドするために必要です。
	 * @param service
	 */
	public void connect(IBinder service);

	/**
	 * Service切断時に呼び出されます。
	 */
	public void disconnect();

	/**
	 * サービスと接続しているかを返します。
	 */
	public boolean isConnected();

	/**
	 * serviceに接続するためのintentを返します。
	 */
	public Intent getIntent();

	public int consumePurchase(String purchaseToken) throws RemoteException;

	public Bundle getBuyIntent(final String skuId, final String type,
			final String developerPayload) throws RemoteException;

	public Bundle getPurchases(String type, String continueToken)
			throws RemoteException;

	public Bundle getSkuDetails(final String type, final Bundle skuDataBundle)
			throws RemoteException;

	public int isBillingSupported(String type) throws RemoteException;

	/**
	 * The context-taking checks let an implementation inspect the device;
	 * GooglePlayInAppBillingService returns true for both.
	 */
	public boolean isInstalledRAM(Context context);

	public boolean verifyRAMFingerPrint(Context context);

	public void debugInfo();

}
