/*
 * Runs an HTML game from the app's assets in a full-screen WebView and shows Unity ads when the
 * page's JavaScript asks for them. onCreate initializes Unity Ads, commits privacy metadata,
 * starts the local GuaiService on port 4051 and builds the WebView on the bundled index.html. When
 * initialization completes, both placements are loaded. The load listener marks a placement ready,
 * and the show listener clears that flag and reloads after each show, so every load allows one
 * show. The WebViewClient keeps local URLs in the view, hands others to the system, and restarts
 * the activity when a page fails.
 */
package com.jalnerex.dushiguizeguaitan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.unity.dv.a;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

public class MainActivity extends AppCompatActivity implements IUnityAdsInitializationListener{
    private static final String TAG="ZXStudio ";
    /**
     * PORT_ID is a compile-time constant, so it is already 4051 here although declared below;
     * isLocalUrl accepts the same port.
     */
    GuaiService http=new GuaiService(PORT_ID);
    private WebView webView;
    private boolean isSuccess = false;//判断网页是否打开成功
    /**
     * Set by the four-argument onReceivedError, read in onPageFinished to choose between showing
     * the view and restarting, and cleared whenever a page starts.
     */
    private boolean isError = false;  //判断网页是否打开异常
    Activity mActivity=null;

    private static final int PORT_ID = 4051;
    private static final String Game_Name = "laotie";
    private static final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";
    String adUnitInterId = "Interstitial_Android";
    private String adUnitRewardId = "Rewarded_Android";
    /**
     * Set true only when a load for this placement succeeds; showInterAd shows nothing while it is
     * false.
     */
    boolean isUnityInterAdReady=false;
    private boolean isUnityRewardAdReady = false;
    //广告加载监听，加载成功后标记对应广告已就绪
    private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            Log.e("", "1111" + placementId);
            // A placement ID matching neither unit changes no flag.
            if(adUnitInterId.equals(placementId)){
                isUnityInterAdReady = true;
            }
            if(adUnitRewardId.equals(placementId)){
                isUnityRewardAdReady = true;
            }
        }
        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
            Log.e("UnityAdsExample", "Unity Ads failed to load ad for " + placementId + " with error: [" + unityAdsLoadError + "] " + message);
            if(adUnitInterId.equals(placementId)){
                isUnityInterAdReady = false;
            }
            if(adUnitRewardId.equals(placementId)){
                isUnityRewardAdReady = false;
            }
        }
    };

    //显示监听
    IUnityAdsShowListener showListener = new IUnityAdsShowListener() {

        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
            Log.e("UnityAdsExample", "Unity Ads failed to show ad for " + placementId + " with error: [" + unityAdsShowError + "] " + message);

            // Any ID other than the rewarded one counts as interstitial here, so that flag is
            // cleared and reloaded.
            if(adUnitRewardId.equals(placementId))
            {
                isUnityRewardAdReady = false;
                UnityAds.load(adUnitRewardId,loadListener);
            }else
            {
                isUnityInterAdReady = false;
                UnityAds.load(adUnitInterId,loadListener);
            }

        }
        @Override
        public void onUnityAdsShowStart(String placementId) {
            Log.v("UnityAdsExample", "onUnityAdsShowStart: " + placementId);
        }
        @Override
        public void onUnityAdsShowClick(String placementId) {
            Log.v("UnityAdsExample", "onUnityAdsShowClick: " + placementId);
        }
        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
            Log.v("UnityAdsExample", "onUnityAdsShowComplete: " + placementId);
            // The completion state is not checked: a skipped or a completed show both clear the
            // flag and start a fresh load for the next request.
            if(adUnitRewardId.equals(placementId)) {
                isUnityRewardAdReady = false;
                UnityAds.load(adUnitRewardId,loadListener);
            }
            else
            {
                isUnityInterAdReady = false;
                UnityAds.load(adUnitInterId,loadListener);
            }
        }
    };
//webClient

    WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading outside URLs; they open in another
            // app, or are only logged when no app can handle them.
            if (!isLocalUrl(url)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No activity to open " + url);
                }
                return true;
            }
            isError = false;
            // Local URLs stay in this view, and the error flag is reset for the new load.
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isError = false;
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only a finish with no main-frame error shows the WebView, so nothing appears until
            // the page has loaded without one.
            if (!isError) {
                isSuccess = true;
                System.out.println("网页打开成功");
                setContentView(webView);
                if(getSupportActionBar() != null){
                    getSupportActionBar().hide();
                }
            }else {
                isError = false;
                isSuccess = false;
                System.out.println("网页打开失败");
                // Stopping the server first frees port 4051 for the server that the new activity
                // instance starts in onCreate.
                http.stop();
                finish();
                startActivity(new Intent(MainActivity.this,MainActivity.class));
                Toast.makeText(MainActivity.this, "提示：连接失败，请检查地址及网络设置后重试(Connection failed. Please check the address" +
                        " and network settings and try again)。",Toast.LENGTH_LONG).show();
            }
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Only logs. The default implementation passes main-frame errors on to the
            // four-argument overload below, so subresource errors never set isError.
            super.onReceivedError(view, req, rerr);
            System.out.println("资源加载和页面打开错误时都会进入");
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            isError = true;
            System.out.println("wifi webView页面打不开错误进入 直接在这打开页面会先进一个错误的页面 一晃");
        }
    };

    private boolean isLocalUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            return path != null && path.startsWith("/android_asset/") && !path.contains("..");
        }
        if ("http".equalsIgnoreCase(scheme)) {
            String host = uri.getHost();
            return ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) && uri.getPort() == PORT_ID;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        a.r(this);
        super.onCreate(savedInstanceState);

        mActivity = this;
        // Test mode is off; this activity is the listener, so onInitializationComplete starts the
        // ad loads.
        UnityAds.initialize(getApplicationContext(), UNITY_GAME_ID, false, this);

        //Unity 隐私相关元数据：PIPL、隐私同意、GDPR、非行为广告、用户年龄限制
        MetaData PIPLmetaData = new MetaData(this);
        PIPLmetaData.set("pipl.consent",true);
        PIPLmetaData.commit();

        MetaData PrivacymetaData = new MetaData(this);
        PrivacymetaData.set("privacy.consent",true);
        PrivacymetaData.commit();

        MetaData GDPRmetaData = new MetaData(this);
        GDPRmetaData.set("gdpr.consent",false);
        GDPRmetaData.commit();

        MetaData nonBehavioralMetaData = new MetaData(this);
        nonBehavioralMetaData.set("user.nonbehavioral",false);
        nonBehavioralMetaData.commit();

        MetaData overAgeLimitMetaData = new MetaData(this);
        overAgeLimitMetaData.set("privacy.useroveragelimit",true);
        overAgeLimitMetaData.commit();



        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Set before start so the first request already has assets to read.
        http.asset=getAssets();
        try {
            http.start();
        } catch (Exception e) {
            // A start failure is only printed; the game page itself still loads from the file URL.
            System.out.print(e);
        }
        String url="file:///android_asset/"+Game_Name+"/index.html";
        Log.v("11111",url);
        setUpView(url);
    }
    //hide
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are applied again each time focus returns.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        // Drawing into the display cutout is set on API 28 and up, whether or not the window has
        // focus.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);}
    }
    @JavascriptInterface
    public void setUpView(String url) {
        // Each call builds a new WebView and replaces the field; onPageFinished puts it on screen
        // later.
        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webView.loadUrl(url);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Lets script in the file-scheme page make requests to other origins, such as the local
        // server on port 4051.
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);  //支持js重新打开一个窗口 有的网页需要
        webSettings.setSupportZoom(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setBackgroundColor(ContextCompat.getColor(this,android.R.color.transparent));
        webView.setWebViewClient(webClient);
        // Remote debugging is on only in builds flagged debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Exposes the @JavascriptInterface methods to the page as window.android, e.g.
        // android.showRewardAd().
        webView.addJavascriptInterface(this, "android");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases port 4051 when the activity goes away.
        http.stop();
    }
    @JavascriptInterface
    public void showInterAd()
    {
        // Calls from JavaScript arrive off the UI thread, so the show is posted to it; a request
        // made before the ad is loaded does nothing.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isUnityInterAdReady) {
                    UnityAds.show(mActivity, adUnitInterId, showListener);
                }
            }
        });
    }
    @JavascriptInterface
    public void showRewardAd()
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("1111111,showRewardAd");
                if(isUnityRewardAdReady) {
                    UnityAds.show(mActivity, adUnitRewardId, showListener);
                }
            }
        });
    }

    @Override
    public void onInitializationComplete() {
        // Results reach loadListener, which sets the ready flags that the show methods check.
        UnityAds.load(adUnitInterId,loadListener);
        UnityAds.load(adUnitRewardId,loadListener);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String message) {

    }
}
