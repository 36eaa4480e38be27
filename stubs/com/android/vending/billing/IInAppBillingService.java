// Stand-in for Google Play's billing interface (version 7 of its AIDL): the methods the game calls.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService
    {
        /** The service runs in this process, so its binder is the interface itself. */
        public static IInAppBillingService asInterface(IBinder binder)
        {
            // Generated AIDL code wraps a binder from another process in a proxy; this cast fails
            // for such a binder.
            return (IInAppBillingService) binder;
        }
    }
}
