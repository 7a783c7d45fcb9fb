/*
 * Adapter over the Play Store in-app billing AIDL service. The caller binds with getIntent, then
 * passes the binder it receives to connect. Each billing call then forwards to the stub with the
 * API version and package name given to the constructor. disconnect clears the stub, and billing
 * calls made while isConnected is false fail with NullPointerException.
 */
package jp.co.evrevan.framework.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import jp.co.evrevan.framework.DLog;

public class GooglePlayInAppBillingService implements
		IGooglePlayBillingService {
	private int apiVersion;
	private String packageName;
	private IInAppBillingService billingService;

	public GooglePlayInAppBillingService(int apiVersion, String packageName) {
		this.apiVersion = apiVersion;
		this.packageName = packageName;
	}

	@Override
	public void connect(IBinder service) {
		// asInterface wraps the binder in a proxy, or returns the local object when the service
		// runs in the same process.
		this.billingService = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void disconnect() {
		this.billingService = null;
	}

	@Override
	public boolean isConnected() {
		return this.billingService != null;
	}

	@Override
	public Intent getIntent() {
		// Setting the package makes this an explicit service intent, which bindService requires on
		// newer Android releases.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		return serviceIntent;
	}

	@Override
	public int consumePurchase(String purchaseToken) throws RemoteException {
		// Returns the store's response code, where 0 means success.
		return this.billingService.consumePurchase(this.apiVersion,
				this.packageName, purchaseToken);
	}

	@Override
	public Bundle getBuyIntent(final String productId, final String type,
			final String developerPayload) throws RemoteException {
		return this.billingService.getBuyIntent(this.apiVersion,
				this.packageName, productId, type, developerPayload);
	}

	@Override
	public Bundle getPurchases(String type, String continueToken)
			throws RemoteException {
		return this.billingService.getPurchases(this.apiVersion,
				this.packageName, type, continueToken);
	}

	@Override
	public Bundle getSkuDetails(String skuType, Bundle querySkus)
			throws RemoteException {
		return this.billingService.getSkuDetails(this.apiVersion,
				this.packageName, skuType, querySkus);
	}

	@Override
	public int isBillingSupported(String skuType) throws RemoteException {
		return this.billingService.isBillingSupported(this.apiVersion,
				this.packageName, skuType);
	}

	/**
	 * Returns true without inspecting the context; verifyRAMFingerPrint below does the same.
	 */
	@Override
	public boolean isInstalledRAM(Context context) {
		return true;
	}

	@Override
	public boolean verifyRAMFingerPrint(Context context) {
		return true;
	}

	@Override
	public void debugInfo() {
		DLog.debug("GooglePlayInAppBillingService --");
		DLog.debug("  apiVersion: " + this.apiVersion);
		DLog.debug("  package name: " + this.packageName);
	}
}
