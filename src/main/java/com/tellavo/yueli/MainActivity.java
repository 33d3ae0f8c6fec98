/*
 * Holds the splash screen until the web view has loaded its first real page. A keep-on-screen
 * condition reads keepSplashScreen, which is cleared either by a 16 ms poll of the web view or by
 * a 3-second fallback timer, whichever fires first.
 */
package com.tellavo.yueli;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import com.getcapacitor.BridgeActivity;
import com.tellavo.yueli.alipay.YueliAlipayPlugin;

public class MainActivity extends BridgeActivity {
    private static final long SPLASH_FAIL_SAFE_DELAY_MS = 3000L;
    private static final long WEB_FRAME_POLL_INTERVAL_MS = 16L;

    /**
     * Only ever goes from true to false; once false, the poll stops rescheduling itself.
     */
    private volatile boolean keepSplashScreen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        splashScreen.setKeepOnScreenCondition(() -> keepSplashScreen);
        splashScreen.setOnExitAnimationListener(SplashScreenViewProvider::remove);

        // Plugins must be registered before super.onCreate so the bridge loads them.
        registerPlugin(YueliAlipayPlugin.class);
        super.onCreate(savedInstanceState);

        waitForFirstWebFrame(bridge.getWebView());

        new Handler(Looper.getMainLooper()).postDelayed(() -> keepSplashScreen = false, SPLASH_FAIL_SAFE_DELAY_MS);
    }

    private void waitForFirstWebFrame(WebView webView) {
        if (!keepSplashScreen) {
            return;
        }

        String currentUrl = webView.getUrl();
        // An empty or about:blank URL means navigation hasn't begun, so progress 100 on such a URL
        // does not count as loaded.
        boolean hasNavigationStarted = currentUrl != null && !currentUrl.isEmpty() && !"about:blank".equals(currentUrl);
        boolean isPageLoaded = hasNavigationStarted && webView.getProgress() == 100;

        if (isPageLoaded) {
            keepSplashScreen = false;
            return;
        }

        webView.postDelayed(() -> waitForFirstWebFrame(webView), WEB_FRAME_POLL_INTERVAL_MS);
    }
}
