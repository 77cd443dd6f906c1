/*
 * Wraps the billing service in three steps: startSetup makes the service object and reports
 * whether in-app billing is supported, queryInventoryAsync collects the owned items into an
 * Inventory, and launchPurchaseFlow with handleActivityResult carries one purchase through the
 * store's screen. Later calls use the service object from startSetup, so startSetup must run
 * first. launchPurchaseFlow stores the request code and listener, and handleActivityResult matches
 * them and then clears the listener. Results reach callers only through the listener interfaces,
 * each with an IabResult built from the store's response code.
 */
package com.tormevel.telling.time.interactive.clock.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

// Talks to the store's in-app billing service (version 3): set-up, the owned items, the purchase flow.
// It checks no purchase signature, so the licence key goes unused.
public class IabHelper {

    /**
     * Response codes as the store returns them. IabResult counts only 0 as success, and 6 is also
     * used here when purchase data fails to parse.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    Context mContext;
    IInAppBillingService mService;
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey)
    {
        // The application context is kept, not the caller's, so the helper holds no activity. The
        // key argument is not stored.
        mContext = ctx.getApplicationContext();
    }

    public void startSetup(OnIabSetupFinishedListener listener)
    {
        mService = new IInAppBillingService(mContext);
        // Every service call here passes version 3 and type inapp. The listener is called before
        // startSetup returns, on the same thread.
        int response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
        listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
    }

    // Asks the store for the owned items; the answer comes on the main thread.
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
    {
        final Inventory inv = new Inventory();
        // The null continuation token asks for the first page of owned items, and no further page
        // is requested.
        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
        int response = owned.getInt("RESPONSE_CODE");
        try {
            // On a failed response the list is not read, so the listener gets an empty Inventory
            // with the store's code.
            if (response == BILLING_RESPONSE_RESULT_OK)
                for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
                    inv.addPurchase(new Purchase(data));
        } catch (JSONException e) {
            // One malformed entry makes the whole result an error, but entries parsed before it
            // stay in the inventory.
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        final IabResult result = new IabResult(response, "Inventory refresh");
        // The lookup runs on the calling thread. Only the listener call is posted to the main
        // looper, so it runs after the current main-thread work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
    {
        Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
        // Saved before the activity starts, so handleActivityResult can tell this flow's result
        // from others. A second launch replaces the first listener.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(buy.getParcelable("BUY_INTENT"), requestCode);
    }

    // Reads the store's answer to the purchase flow; false when the result is not for it.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The listener is cleared before it is called, so a repeated result for the same code then
        // returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        // A missing RESPONSE_CODE extra counts as OK, but missing data counts as error 6. For
        // example, data without the extra and RESULT_CANCELED gives 1, user canceled.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        Purchase purchase = null;
        try {
            if (response == BILLING_RESPONSE_RESULT_OK)
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
        } catch (JSONException e) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        // purchase stays null unless the response is OK and the data parsed.
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
        return true;
    }

    public void dispose()
    {
        // Every other call reads mService, so after dispose startSetup has to run again first.
        mService = null;
        mPurchaseListener = null;
    }
}
