// Stand-in for Google Play's billing service: it answers unpaid, owning no purchase of its own.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub
{
    /** Purchase JSON by purchase token: only tests add to it. */
    public final Map<String, String> owned = new LinkedHashMap<>();

    /** 3: billing unavailable; only in-app products are sold here. */
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return type.equals("inapp") ? 0 : 3;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        return page(continuationToken);
    }

    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
    {
        return page(continuationToken);
    }

    /** 8: item not owned. */
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /** Two purchases a page; the continuation token is where the next page starts. */
    private Bundle page(String continuationToken)
    {
        List<String> all = new ArrayList<>(owned.values());
        // Google Play's continuation token is opaque; this stub parses it as an index.
        int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken), to = Math.min(all.size(), from + 2);
        Bundle bundle = new Bundle();
        // Google Play also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST; this
        // page carries only purchase data and ignores type.
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(all.subList(from, to)));
        bundle.putString("INAPP_CONTINUATION_TOKEN", to < all.size() ? String.valueOf(to) : null);
        return bundle;
    }
}
