// Stand-in for the Play Store's in-app billing service (version 3), which the store serves to apps over a
// bound interface. Here it runs in the app's process and keeps the owned items in a preferences file of its
// own. Billing is supported; nothing is owned or paid until a test's own call to buy() or answerPurchase().
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class IInAppBillingService {

    private final SharedPreferences owned;

    public IInAppBillingService(Context context)
    {
        owned = context.getSharedPreferences("com.android.vending.billing", Context.MODE_PRIVATE);
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle answer = new Bundle();
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>((Collection<String>) owned.getAll().values()));
        return answer;
    }

    // The store's purchase screen for the item; the store app that shows it is not here.
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle answer = new Bundle();
        answer.putParcelable("BUY_INTENT", new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("ITEM_ID", sku));
        return answer;
    }

    // The user pays on the purchase screen that buyIntent opened; returns the store's answer.
    public Intent answerPurchase(Intent buyIntent) throws JSONException
    {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", buy(buyIntent.getStringExtra("ITEM_ID")));
    }

    // The item is owned, as if bought before; returns its purchase data.
    public String buy(String sku) throws JSONException
    {
        String data = new JSONObject().put("productId", sku).toString();
        owned.edit().putString(sku, data).commit();
        return data;
    }
}
