/*
 * Robolectric tests that launch the app's launcher activity and check it end to end. They cover
 * the full-screen Unity view with its empty banner strip, life-cycle and input passed to the
 * player, and the country and installed-package checks behind CanBuyInApp. They also cover
 * restoring an owned item on first run, the purchase round trip, interstitials and the banner
 * strip. Each test starts the activity through launchController, which drains the main looper
 * before any assertion. Ownership lives in the billing service's own preferences and the
 * activity's flags in the InAPP preferences, and the tests read and write both directly.
 */
package com.tormevel.telling.time.interactive.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /**
     * The message expected once the item is owned. UnitySendMessage logs object, method and
     * argument in this form under tag Unity, where logged() counts it.
     */
    private static final String TOLD_UNITY = "AndroidInApp.KupljenInApp(removeadsclock1)";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences inApp = app.getSharedPreferences("InAPP", Context.MODE_PRIVATE);
    /**
     * This uses the same preferences as the service that IabHelper creates, so buy() here makes
     * the item owned for the next launch.
     */
    private final IInAppBillingService store = new IInAppBillingService(app);

    // Starts the activity that the manifest names as launcher, as Android's launcher does.
    private ActivityController<? extends Activity> launchController() throws Exception
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first matching activity is taken and its class is loaded by name, so the test
        // follows whatever the manifest declares.
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup();
        // Runs tasks still queued after setup, for example a posted inventory answer, so their
        // effects are visible to the caller.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private UnityPlayerActivity launch() throws Exception
    {
        return (UnityPlayerActivity) launchController().get();
    }

    private static int logged(String tag, String message)
    {
        // Only exact matches count, and lines from earlier launches in the same test are included.
        // For example, two shown lines for one unit give 2.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.equals(message)) n++;
        return n;
    }

    @Test
    public void launchShowsUnityFullScreenWithBannerStripAndSetsUpBilling() throws Exception
    {
        UnityPlayerActivity a = launch();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertSame(a.mUnityPlayer, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        // The strip is the player's first child and holds no banner until ShowBanner adds one.
        assertEquals(0, ((ViewGroup) a.mUnityPlayer.getChildAt(0)).getChildCount());
        // Both interstitials are already loaded, since InterstitialAd.loadAd marks an ad loaded at
        // once.
        assertTrue(a.startInterstitial.isLoaded() && a.interstitial.isLoaded() && a.adsOn);
        assertTrue(a.CanBuyInApp);
    }

    /**
     * Each engine callback becomes one recorded entry, so one string checks both the order and the
     * arguments the activity passes on.
     */
    static class RecordingPlayer extends UnityPlayer {
        final List<String> calls = new ArrayList<String>();

        RecordingPlayer(Activity activity) { super(activity); }

        @Override public void pause() { calls.add("pause"); }
        @Override public void resume() { calls.add("resume"); }
        @Override public void quit() { calls.add("quit"); }
        @Override public void configurationChanged(Configuration c) { calls.add("orientation " + c.orientation); }
        @Override public void windowFocusChanged(boolean hasFocus) { calls.add("focus " + hasFocus); }
        @Override public boolean injectEvent(InputEvent e)
        {
            // Key events record their action, 0 for down and 1 for up. Any other event is read as
            // a MotionEvent.
            calls.add(e instanceof KeyEvent ? "key " + ((KeyEvent) e).getAction() : "motion " + ((MotionEvent) e).getAction());
            return true;
        }
    }

    @Test
    public void lifeAndInputReachTheEngine() throws Exception
    {
        ActivityController<? extends Activity> controller = launchController();
        UnityPlayerActivity a = (UnityPlayerActivity) controller.get();
        RecordingPlayer player = new RecordingPlayer(a);
        // Swapped in after launch, so only calls from here on are recorded.
        a.mUnityPlayer = player;

        controller.pause().resume();
        Configuration landscape = new Configuration(a.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape).windowFocusChanged(false);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // This constructor makes an ACTION_MULTIPLE event, which is recorded as key 2.
        a.dispatchKeyEvent(new KeyEvent(0, "text", 0, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // ACTION_HOVER_MOVE is 7, which gives motion 7 in the expected list.
        a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 10, 10, 0));
        controller.destroy();

        // Orientation 2 is ORIENTATION_LANDSCAPE. quit comes last, from destroy.
        assertEquals("[pause, resume, orientation 2, focus false, key 0, key 1, key 2, motion 0, motion 7, quit]",
                player.calls.toString());
        // Destroy is expected to drop the billing helper and destroy the banner, and
        // AdView.destroy clears its background.
        assertNull(a.mHelper);
        assertNull(a.banner.getBackground());
    }

    @Test
    public void buyingIsAllowedOnlyInListedCountriesWithoutCrackingApps() throws Exception
    {
        // ko-rKP makes the locale country KP, which the test expects to be absent from the country
        // list.
        RuntimeEnvironment.setQualifiers("ko-rKP");
        assertFalse(launch().CanBuyInApp);

        RuntimeEnvironment.setQualifiers("en-rUS");
        PackageInfo cracker = new PackageInfo();
        cracker.packageName = "com.dimonvideo.luckypatcher";
        shadowOf(app.getPackageManager()).installPackage(cracker);
        // en-rUS allows buying in the first test, so here the installed package alone has to turn
        // CanBuyInApp off.
        assertFalse(launch().CanBuyInApp);
    }

    @Test
    public void firstRunRestoresAnOwnedRemoveAds() throws Exception
    {
        assertTrue(launch().adsOn);
        // A first launch with nothing owned stores neither flag.
        assertFalse(inApp.contains("FirstTime") || inApp.contains("ADS"));

        store.buy("removeadsclock1");
        inApp.edit().putBoolean("FirstTime", false).commit();
        // With FirstTime already false, the owned item is not restored and ads stay on.
        assertTrue(launch().adsOn);
        assertEquals(0, logged("Unity", TOLD_UNITY));

        inApp.edit().remove("FirstTime").commit();
        // Removing the flag makes this launch a first run. It finds the owned item, turns ads off,
        // tells Unity once and stores both flags as false.
        assertFalse(launch().adsOn);
        assertEquals(1, logged("Unity", TOLD_UNITY));
        assertFalse(inApp.getBoolean("FirstTime", true) || inApp.getBoolean("ADS", true));
    }

    @Test
    public void unityAsksToBuyRemoveAds() throws Exception
    {
        UnityPlayerActivity a = launch();
        a.PorukaOdUnity("removeadsclock1");
        // 1001 is the request code that starts the store's purchase screen.
        assertEquals(1001, shadowOf(a).getNextStartedActivityForResult().requestCode);

        RuntimeEnvironment.setQualifiers("ko-rKP");
        a = launch();
        a.PorukaOdUnity("removeadsclock1");
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // Off the country list, no purchase screen starts and the toast shows the activity's
        // CanNotBuy text.
        assertEquals(a.CanNotBuy, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStoresAnswerReachesThePurchaseListener() throws Exception
    {
        UnityPlayerActivity a = launch();
        a.PorukaOdUnity("removeadsclock1");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A canceled answer leaves ads on.
        assertTrue(a.adsOn);

        a.PorukaOdUnity("removeadsclock1");
        Intent buy = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent paid = store.answerPurchase(buy);
        // Code 1002 does not match the 1001 the flow started with, so this paid answer is expected
        // to change nothing.
        a.onActivityResult(1002, Activity.RESULT_OK, paid);
        assertTrue(a.adsOn);

        // The same answer under the flow's own code turns ads off, stores ADS as false and sends
        // the Unity message once.
        shadowOf(a).receiveResult(buy, Activity.RESULT_OK, paid);
        assertFalse(a.adsOn || inApp.getBoolean("ADS", true));
        assertEquals(1, logged("Unity", TOLD_UNITY));
    }

    @Test
    public void unityAdActionsShowInterstitials() throws Exception
    {
        UnityPlayerActivity a = launch();
        a.startAction("old_start");
        a.startAction("old_start");
        // The start ad is expected to show once across both calls.
        assertEquals(1, logged("Ads", "admob_start_unit shown"));
        a.startAction("old_back");
        assertEquals(1, logged("Ads", "admob_interstitial_unit shown"));
        // The interstitial is loaded again after being shown, which the second shown line below
        // needs, and old_back does not finish the activity.
        assertTrue(a.interstitial.isLoaded() && !a.isFinishing());
        a.startAction("old_exit");
        assertEquals(2, logged("Ads", "admob_interstitial_unit shown"));
        // old_exit shows the interstitial and then finishes the activity.
        assertTrue(a.isFinishing());

        inApp.edit().putBoolean("ADS", false).commit();
        a = launch();
        a.startAction("old_start");
        a.startAction("old_exit");
        // Three Ads lines in all, all from the launch before, means neither action here showed an
        // ad.
        assertEquals(3, ShadowLog.getLogsForTag("Ads").size());
        // old_exit still finishes with no ad to show.
        assertTrue(a.isFinishing());
    }

    @Test
    public void bannerStripShowsAndHides() throws Exception
    {
        UnityPlayerActivity a = launch();
        ViewGroup strip = (ViewGroup) a.mUnityPlayer.getChildAt(0);
        a.ShowBanner("banner");
        // ShowBanner puts the banner first in the strip and makes the strip visible, and
        // hideBanner sets the strip to GONE.
        assertSame(a.banner, strip.getChildAt(0));
        assertEquals(View.VISIBLE, strip.getVisibility());
        a.hideBanner();
        assertEquals(View.GONE, strip.getVisibility());
    }
}
