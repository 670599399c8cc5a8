/*
 * Stand-in for the Play billing service's interface (its AIDL is not served here). No store runs
 * here, so the service it stands for always answers unpaid: no purchases are owned, no product
 * details are known and no purchase can be started (BILLING_UNAVAILABLE).
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {
    int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    abstract class Stub implements IInAppBillingService {
        /** A binder that is itself a billing service is used as it is; any other answers unpaid. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder instanceof IInAppBillingService) return (IInAppBillingService) binder;
            return new Unpaid();
        }
    }

    class Unpaid extends Stub {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return owned;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle details = new Bundle();
            details.putInt("RESPONSE_CODE", 0);
            details.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return details;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle buy = new Bundle();
            buy.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return buy;
        }
    }
}
