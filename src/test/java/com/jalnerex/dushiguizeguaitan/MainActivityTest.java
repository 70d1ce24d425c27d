/*
 * Exercises MainActivity under Robolectric by driving its WebView client, its JavaScript bridge,
 * its local HTTP server on port 4051 and its ad callbacks by hand, then checking what the
 * activity, WebView, logs and toasts show afterwards. Each test gets a freshly set-up activity
 * from start(), and stop() tears it down, which releases the port for the next test. Ads go
 * through UnityAds, whose static flag and loaded set decide whether load and show succeed.
 */
package com.jalnerex.dushiguizeguaitan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // webView is private in MainActivity, so it is read by reflection; the tests need the same
        // instance the activity registered its client and bridge on.
        Field field = MainActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        webView = (WebView) field.get(activity);
    }

    @After
    public void stop() {
        // destroyFreesThePort destroys the activity itself, so stop() only destroys an activity
        // that is still alive.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    private MainActivity page() {
        // Looks up the object the page reaches as window.android; the first test checks that it is
        // the activity itself, which is why the cast holds.
        return (MainActivity) shadowOf(webView).getJavascriptInterface("android");
    }

    private long logs(String message) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void startLoadsTheGameWithTheBridgeAndServer() {
        assertEquals("file:///android_asset/laotie/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(activity, page());
        assertTrue(activity.http.isAlive());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the fullscreen bit is masked out and checked, so other system UI flags set at start
        // may vary.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void finishedPageBecomesTheContentAndHidesTheActionBar() {
        assertTrue(activity.getSupportActionBar().isShowing());
        // The shadow WebView records URLs but renders nothing, so the page-finished callback is
        // fired by hand.
        activity.webClient.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(webView, content.getChildAt(0));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadErrorRestartsTheActivityWithAToast() {
        String url = shadowOf(webView).getLastLoadedUrl();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error is reported before the page finishes,
        // so onPageFinished should restart rather than show the page.
        activity.webClient.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        activity.webClient.onPageFinished(webView, url);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("提示：连接失败"));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(activity.isFinishing());
        // Relaunches from the recorded restart intent to check that the new activity also gets a
        // running server.
        ActivityController<MainActivity> retry = Robolectric.buildActivity(MainActivity.class, restart).setup();
        assertTrue(retry.get().http.isAlive());
        retry.destroy();
    }

    @Test
    public void localLinksStayInTheWebViewOthersGoToTheBrowser() {
        for (String local : new String[] {"file:///android_asset/laotie/next.html",
                "http://localhost:4051/", "http://127.0.0.1:4051/login.js"}) {
            assertTrue(activity.webClient.shouldOverrideUrlLoading(webView, local));
            assertEquals(local, shadowOf(webView).getLastLoadedUrl());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // A different port, a path that climbs out of android_asset, or another file path each go
        // to an ACTION_VIEW intent instead.
        for (String outside : new String[] {"https://www.example.com/", "http://localhost:8080/",
                "file:///android_asset/../data/x.html", "file:///sdcard/x.html"}) {
            assertTrue(activity.webClient.shouldOverrideUrlLoading(webView, outside));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(outside), view.getData());
        }
        // The last local URL is still the last one loaded, so none of the outside URLs reached the
        // WebView.
        assertEquals("http://127.0.0.1:4051/login.js", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void outsideLinkWithNoBrowserOnlyLogs() {
        // With activity checking on, starting an intent that nothing resolves throws, so the link
        // must be caught and logged once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(activity.webClient.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        assertEquals(1, logs("No activity to open https://www.example.com/"));
    }

    @Test
    public void serverAnswersLoginPageScriptsAndOtherwise500() throws Exception {
        assertTrue(get("/").contains("<script src=\"login.js\"></script>"));
        // The served script must equal the asset www/login.js with surrounding whitespace trimmed.
        assertEquals(asset("www/login.js").trim(), get("/login.js"));
        HttpURLConnection other =
                (HttpURLConnection) new URL("http://127.0.0.1:4051/login.html").openConnection();
        // getResponseCode is used here because getInputStream throws on a 500 answer.
        assertEquals(500, other.getResponseCode());
    }

    private static String get(String path) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://127.0.0.1:4051" + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void initialisationLoadsBothPlacements() {
        // Setup loads each placement once, counted by exact log text.
        assertEquals(1, logs("1111Interstitial_Android"));
        assertEquals(1, logs("1111Rewarded_Android"));
    }

    @Test
    public void rewardAdIsShownThenLoadedAgain() {
        page().showRewardAd();
        assertEquals(1, logs("onUnityAdsShowComplete: Rewarded_Android"));
        // Two loads: one at startup and one after the shown ad completes.
        assertEquals(2, logs("1111Rewarded_Android"));
    }

    @Test
    public void interstitialAdIsShownThenLoadedAgain() {
        page().showInterAd();
        assertEquals(1, logs("onUnityAdsShowComplete: Interstitial_Android"));
        assertEquals(2, logs("1111Interstitial_Android"));
    }

    @Test
    public void adsThatFailedToLoadAreNotShown() throws Exception {
        // Clearing the static flag makes every later UnityAds.load fail with INITIALIZE_FAILED, so
        // the reload triggered here leaves neither placement ready to show.
        Field initialized = UnityAds.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        activity.onInitializationComplete();
        page().showRewardAd();
        page().showInterAd();
        assertEquals(0, logs("onUnityAdsShowStart: Rewarded_Android"));
        assertEquals(0, logs("onUnityAdsShowStart: Interstitial_Android"));
    }

    @Test
    public void focusHidesTheSystemBarsAndUsesTheCutout() {
        // Gaining focus is expected to turn on sticky immersive mode and draw into the display
        // cutout.
        controller.windowFocusChanged(true);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hidden, flags & hidden);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void destroyFreesThePort() throws Exception {
        controller.destroy();
        // Binding 4051 throws if the destroyed activity's server still holds the port.
        new ServerSocket(4051).close();
    }
}
