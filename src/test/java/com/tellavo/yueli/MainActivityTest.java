/*
 * Robolectric tests that launch MainActivity and check that its bridge loads the app URL with the
 * served page and the YueliAlipay plugin, and when the splash lets the first frame draw. The tests
 * control page progress through PageWebViewShadow's static field. StartApp.splashHolds reports
 * whether a pre-draw listener still cancels the frame.
 */
package com.tellavo.yueli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class MainActivityTest {
    @Before
    public void pageNotLoaded() {
        // progress is static and outlives each test, so it is reset here so that every test starts
        // with the page not loaded.
        PageWebViewShadow.progress = 0;
    }

    @Test
    public void startLoadsTheServedPageWithThePluginRegistered() throws Exception {
        MainActivity activity = StartApp.launch();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();

        assertEquals(bridge.getAppUrl(), webView.getUrl());
        assertTrue(StartApp.servedPage(webView, webView.getUrl()).contains("<title>Yueli</title>"));
        assertNotNull(bridge.getPlugin("YueliAlipay"));
    }

    @Test
    public void splashHoldsTheFirstFrameUntilTheFailSafe() {
        long createdAt = SystemClock.uptimeMillis();
        MainActivity activity = StartApp.launch();

        assertTrue(StartApp.splashHolds(activity));
        // The time is counted from createdAt, read before launch, so time spent inside launch
        // counts too. The looper runs to 2999 ms after creation, and then 1 ms more reaches 3000
        // ms, where the splash must let go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(createdAt + 2999 - SystemClock.uptimeMillis()));
        assertTrue(StartApp.splashHolds(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(StartApp.splashHolds(activity));
    }

    @Test
    public void splashIsReleasedAtOnceWhenThePageHasLoaded() {
        PageWebViewShadow.progress = 100;

        assertFalse(StartApp.splashHolds(StartApp.launch()));
    }

    @Test
    public void aboutBlankAtFullProgressKeepsTheSplashUntilThePageLoads() {
        MainActivity activity = StartApp.launch();
        WebView webView = activity.getBridge().getWebView();
        String startUrl = webView.getUrl();

        // With about:blank loaded at full progress, the splash must still hold, so full progress
        // alone is not enough and the URL must also be the start page.
        webView.loadUrl("about:blank");
        PageWebViewShadow.progress = 100;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(StartApp.splashHolds(activity));

        // Going back to the start URL, with progress still 100, must release the splash within one
        // 16 ms frame.
        webView.loadUrl(startUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertFalse(StartApp.splashHolds(activity));
    }
}
