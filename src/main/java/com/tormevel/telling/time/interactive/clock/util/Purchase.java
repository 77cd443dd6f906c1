package com.tormevel.telling.time.interactive.clock.util;

import org.json.JSONException;
import org.json.JSONObject;

// An item bought in the store, read from the purchase data JSON that the store returns.
public class Purchase {

    String mSku;

    public Purchase(String jsonPurchaseInfo) throws JSONException
    {
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() { return mSku; }
}
