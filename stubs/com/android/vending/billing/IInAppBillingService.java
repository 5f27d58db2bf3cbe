// Stand-in: the Play Store billing service's interface (version 3), with only the members the app calls.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService
{
	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		public static IInAppBillingService asInterface(IBinder binder)
		{
			// A bare cast, unlike generated AIDL code, which wraps a remote binder in a proxy.
			return (IInAppBillingService) binder;
		}
	}
}
