package com.tormevel.telling.time.interactive.clock.util;

import java.util.HashMap;
import java.util.Map;

// The items that the user owns, by their id.
public class Inventory {

    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
