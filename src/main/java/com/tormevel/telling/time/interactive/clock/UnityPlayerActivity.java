/*
 * Runs a Unity player as the full screen of an Android activity, with AdMob ads and in-app billing
 * around it. onCreate builds the Unity view and a top-anchored overlay for a banner, and loads a
 * start interstitial, a reusable interstitial and a smart banner, all from one child-directed
 * request. It then starts billing setup, which reads saved purchase flags, loads the country list
 * and checks for listed installed packages before it allows purchases and queries inventory. Unity
 * calls PorukaOdUnity, startAction, ShowBanner and hideBanner, and the UI work in them runs
 * through runOnUiThread. Purchase results go back to Unity through UnitySendMessage and are saved
 * in the "InAPP" preferences.
 */
package com.tormevel.telling.time.interactive.clock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tormevel.telling.time.interactive.clock.util.IabHelper;
import com.tormevel.telling.time.interactive.clock.util.IabResult;
import com.tormevel.telling.time.interactive.clock.util.Inventory;
import com.tormevel.telling.time.interactive.clock.util.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import util.CountryInAppParser;

public class UnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;
    /**
     * Set only inside the billing setup callback, so until setup succeeds it stays false and a
     * purchase request just shows the unavailable toast.
     */
    boolean CanBuyInApp;
    /**
     * Loaded from "InAPP" preferences, default true; while true, a successful inventory query
     * looks for an earlier remove-ads purchase.
     */
    boolean FirstTime;
    AdRequest adRequest;
    /**
     * Starts from the saved "ADS" flag and is cleared when the remove-ads item is found or bought;
     * startAction checks it before showing any interstitial.
     */
    public boolean adsOn;
    AdView banner;
    String imePozvanogBanera, tmp;

    InterstitialAd interstitial;
    SharedPreferences userSharedPreferences;
    SharedPreferences sharedInAppPreferences;
    CountryInAppParser CountryList;
    IabHelper mHelper;

    private LinearLayout layout;

    int resId;

    InterstitialAd startInterstitial;

    boolean appStart = true;
    private static final String TAG = "DINO_INAPP_TEST";
    String ITEM_REMOVE_ADS = "";
    String CanNotBuy = "This in-app purchase is not available in your country. Thank you for understanding.";
    /**
     * Request code passed to launchPurchaseFlow; onActivityResult hands results to the helper,
     * which matches them against this flow.
     */
    private int INT_ID_INAPP = 1001;
    public ArrayList<String> moreSkus = new ArrayList<String>();
    /**
     * Cleared when the start interstitial is closed, so after that startAction no longer shows it.
     */
    boolean showStart = true;
    /**
     * Set by startAction just before the interstitial is shown and read in its close listener to
     * choose between finishing and reloading.
     */
    boolean shouldExit = false;

    // Setup activity layout
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        // Reads the Unity build setting, defaulting to true, so the status bar is hidden unless
        // the setting turns that off.
        if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Empty container laid over the top of the Unity view; ShowBanner later places the banner
        // inside it and hideBanner hides it.
        layout = new LinearLayout(UnityPlayer.currentActivity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP;
        layout.setLayoutParams(layoutParams);

        // add admob.layout!
        mUnityPlayer.addView(layout);


        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();


        // One request marked for child-directed treatment, reused for every ad load in this
        // activity.
        adRequest = new AdRequest.Builder().tagForChildDirectedTreatment(true).build();


        showStart = true;
        shouldExit = false;

        startInterstitial = new InterstitialAd(this);
        startInterstitial.setAdUnitId(getString(R.string.admob_start_id));
        startInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                showStart = false;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        startInterstitial.loadAd(adRequest);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));


        // An interstitial can be shown once per load, so after closing it either ends the activity
        // for an exit action or loads a fresh ad for the next show.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if(shouldExit)
                    finish();
                else
                    interstitial.loadAd(adRequest);
            }
        });
        interstitial.loadAd(adRequest);


        banner = new AdView(this);
        banner.setAdSize(AdSize.SMART_BANNER);
        banner.setAdUnitId(getString(R.string.admob_banner_id));
        banner.loadAd(adRequest);

        initializeBilling();
    }

    /**
     * Nulling mHelper after dispose makes a late inventory callback return early, since that
     * listener checks for null.
     */
    @Override protected void onDestroy()
    {
        mUnityPlayer.quit();
        banner.destroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
         super.onDestroy();
    }

    @Override protected void onPause()
    {
        super.onPause();
        // Pausing and resuming the Unity player and the banner together stops both while the
        // activity is in the background.
        mUnityPlayer.pause();
        banner.pause();

    }

    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        banner.resume();

    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE events go straight to Unity here; other key events take the normal
        // path and reach onKeyDown or onKeyUp, which also forward them.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Reads the remove-ads SKU and the saved flags, loads the country list, then starts
     * asynchronous billing setup; purchase availability is only decided when setup reports back.
     */
    private void initializeBilling()
    {
        ITEM_REMOVE_ADS = getString(R.string.remove_ads_inapp);

        userSharedPreferences = getSharedPreferences("ActivePlayer", MODE_PRIVATE);
        userSharedPreferences.getString("userID", null);

        sharedInAppPreferences = getSharedPreferences("InAPP", MODE_PRIVATE);
        // Both flags default to true, so on a fresh install ads are on and the first inventory
        // query checks for an earlier purchase.
        FirstTime = sharedInAppPreferences.getBoolean("FirstTime", true);
        adsOn = sharedInAppPreferences.getBoolean("ADS", true);


        CountryList = new CountryInAppParser(getApplicationContext());
        if (CountryList != null) {
            // If loading the country list throws, the method returns before mHelper is created, so
            // billing is never set up and CanBuyInApp stays false.
            try { CountryList.loadInAppCountries(); } catch (Exception e) { e.printStackTrace(); return; }
        }

        // Setup is asynchronous; everything below runs later in the callback, and only when the
        // result is a success.
        mHelper = new IabHelper(this, getString(R.string.inapp_licence_key));
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (result.isSuccess()) {

                    // Packages of known purchase-cracking and game-hacking tools
                    ArrayList<String> fApps = new ArrayList<String>();
                    fApps.add("com.cih.game_cih");
                    fApps.add("cc.madkite.freedom");
                    fApps.add("cc.cz.madkite.freedom");
                    fApps.add("net.d2dynoaqua.gg");
                    fApps.add("cn.mc1.sq");
                    fApps.add("com.dimonvideo.luckypatcher");
                    fApps.add("com.chelpus.lackypatch");
                    fApps.add("com.android.xxx");
                    fApps.add("org.sbtools.gamehack");
                    fApps.add("com.aqua.gameguardian");
                    fApps.add("it.evilsocket.dsploit");
                    fApps.add("com.forpda.lp");
                    fApps.add("com.dv.marketmod.installer");
                    fApps.add("cn.mc.sq");
                    fApps.add("org.creeplays.hack");
                    fApps.add("com.v_ware.anonhacks");
                    PackageManager pm = getPackageManager();
                    boolean appOK = false;
                    // appOK becomes true as soon as any listed package is installed; a missing
                    // package makes getPackageInfo throw NameNotFoundException, which is logged
                    // before the loop tries the next one. For example, if only the third entry is
                    // installed, the first two throw, the third returns info and the loop stops
                    // with appOK true.
                    for(int f = 0; f <fApps.size();f++){
                        try {
                            if(pm.getPackageInfo(fApps.get(f),PackageManager.GET_ACTIVITIES)!= null){
                                appOK = true;
                                break;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.v(TAG, e.toString());
                        }

                    }




                    // Added each time setup succeeds; the inventory query below does not receive
                    // this list.
                    moreSkus.add(ITEM_REMOVE_ADS);


                    // Purchases are enabled only when the country check passes and no listed
                    // package was found, and only then is inventory queried, so an earlier
                    // purchase is restored only in that case.
                    if(CountryList != null && CountryList.checkInAppCountry() && !appOK){
                        Log.e("IN_APP", "CAN_BUY_TRUE");
                        Log.e("IN_APP", ">>------");
                        Log.e("IN_APP", String.valueOf(CountryList.checkInAppCountry()));
                        Log.e("IN_APP", String.valueOf(appOK));

                        Log.e("IN_APP", "------<<");
                        CanBuyInApp = true;
                        mHelper.queryInventoryAsync(mGotInventoryListener);

                    }
                    else {
                        Log.e("IN_APP", "CAB_BUY_FALSE");
                        CanBuyInApp = false;
                    }
                }
                else Log.v(TAG, "InApp Billing setup failed " + result);
            }
        });

    }

    /**
     * Receives the inventory once the setup callback queries it; it restores remove-ads only while
     * FirstTime is still set.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inv)
        {
            if (mHelper == null) return;
            // Inventory is only read when FirstTime is still true and the query did not fail.
            if (result.isFailure() == false && FirstTime == true)
            {
                Purchase removeAd = inv.getPurchase(ITEM_REMOVE_ADS);
                if (removeAd != null)
                {
                    // Calls the "KupljenInApp" method on the Unity object "AndroidInApp" with the
                    // item name, so the game side can drop its ads too.
                    UnityPlayer.UnitySendMessage("AndroidInApp", "KupljenInApp", "removeadsclock1");
                    adsOn = false;

                    SharedPreferences.Editor ped = sharedInAppPreferences.edit();
                    ped.putBoolean("FirstTime", false);
                    ped.putBoolean("ADS", false);
                    ped.commit();  ped.apply();

                }
                // Cleared only in memory here; the saved flag becomes false only when the purchase
                // was found, so without one the check runs again on the next launch.
                FirstTime = false;
            }
        }
    };



     /**
      * On a successful purchase of the remove-ads SKU, tells Unity, turns ads off and saves ADS as
      * false; the saved FirstTime flag is not changed here.
      */
     IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
     {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (!result.isFailure() == true)
            {
                if (purchase.getSku().equals(ITEM_REMOVE_ADS))
                {
                    UnityPlayer.UnitySendMessage("AndroidInApp", "KupljenInApp", "removeadsclock1");
                    adsOn = false;
                    SharedPreferences.Editor shpe = sharedInAppPreferences.edit();
                    shpe.putBoolean("ADS", false);
                    shpe.commit();
                    shpe.apply();
                }
            }
        }
    };

    /**
     * Called with a message, and only "removeadsclock1" in any letter case does anything. The
     * purchase flow is launched on the calling thread, while the toast is posted to the UI thread.
     */
    void PorukaOdUnity(String message){
        if(message.equalsIgnoreCase("removeadsclock1"))
            if(CanBuyInApp)
                mHelper.launchPurchaseFlow(this, ITEM_REMOVE_ADS, INT_ID_INAPP, mPurchaseFinishedListener, "mypurchasetoken");
            else
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UnityPlayerActivity.this,
                                CanNotBuy,
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The helper gets the first look at each result, and only results it does not claim go on
        // to the normal Activity handling.
        if (mHelper != null)
        {
            if (!(mHelper.handleActivityResult(requestCode, resultCode, data)))
            {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Compares the action name with three string resources and shows the matching ad; the resource
     * id lookup is only logged.
     */
    void startAction(final String actionName)
    {
        Log.v("ACTION_TEST", "akcija: " + actionName +" 1");
        Log.v("ACTION_TEST", "akcija: " + getString(R.string.old_start) +" 2");
        resId = getResources().getIdentifier(actionName, "string", getPackageName());
        Log.v("ACTION_TEST", "akcija: " + resId+" resId");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Branch order matters. An exit action finishes at once when ads are off or no
                // interstitial is loaded, and a start action with ads on does nothing once
                // showStart is cleared. For example, with adsOn false and the exit name, the first
                // three tests fail and the last branch calls finish.
                if(UnityPlayerActivity.this.adsOn && actionName.equals(getString(R.string.old_start)))
                {
                    if(showStart)
                        startInterstitial.show();
                }
                else if(UnityPlayerActivity.this.adsOn && actionName.equals(getString(R.string.old_back))
                        && interstitial.isLoaded())
                {
                    // Set before show because the close listener reads it to decide whether to
                    // finish.
                    shouldExit = false;
                    interstitial.show();
                }
                else if(UnityPlayerActivity.this.adsOn && actionName.equals(getString(R.string.old_exit))
                        && interstitial.isLoaded())
                {
                    shouldExit = true;
                    interstitial.show();
                }
                else if(actionName.equals(getString(R.string.old_exit)))
                {
                    finish();
                }
            }
        });
    }

    /**
     * adIdentifier is only logged. Removing all views before adding matters because adding a view
     * that already has a parent throws, so repeated calls re-add the same banner.
     */
    void ShowBanner(final String adIdentifier){
        Log.v("BANNER_TEST","akcija za baner: " + adIdentifier);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(banner != null) {
                    Log.v("BANNER_TEST","banner != null");
                    layout.removeAllViews();
                    layout.addView(banner);
                }
                else
                {
                    Log.v("BANNER_TEST","banner == null");
                }
                layout.setVisibility(View.VISIBLE);
                layout.requestFocus();
            }
        });
    }

    void hideBanner(){
        Log.v("CMS_TEST","Hide Banner");

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GONE hides the container but leaves the banner inside, so the next ShowBanner
                // removes it and re-adds it.
                layout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
     Log.v("CMS_TEST","backpressed");
        super.onBackPressed();
    }
}
