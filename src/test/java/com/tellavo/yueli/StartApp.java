/*
 * Launches MainActivity the way the tests do and prints the URL, the page title and the splash
 * state before and after the 3 s wait. The helpers launch, splashHolds, servedPage, sendPay and
 * awaitAnswer are shared with the other tests. sendPay posts a plugin call straight into the
 * bridge's JavaScript interface. awaitAnswer then pumps the main looper until a script carrying
 * that callbackId reaches the page.
 */
package com.tellavo.yueli;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host, Robolectric, as a device's launcher does, and prints what a user
 * would see. With -DorderInfo=... it then sends the page's YueliAlipay.pay call.
 * Run: mvn -q test -Dtest=StartApp [-DorderInfo=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        String url = webView.getUrl();
        System.out.println("WebView URL: " + url);
        // find takes the first title. The . does not cross line breaks, so a title split over
        // lines prints "(none)".
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(servedPage(webView, url));
        System.out.println("Page title: " + (title.find() ? title.group(1) : "(none)"));
        System.out.println("Splash holds the first frame: " + splashHolds(activity));
        // Three seconds covers the splash's fail-safe, so the second line should print false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("After 3 s, splash holds the first frame: " + splashHolds(activity));

        String orderInfo = System.getProperty("orderInfo");
        if (orderInfo != null) {
            sendPay(webView, "1", orderInfo);
            String answer = awaitAnswer("1",
                    () -> Collections.singletonList(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript())));
            System.out.println("Page receives: " + answer);
        }
    }

    /** A device has an installed WebView package; the bridge reads its version. */
    public static MainActivity launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // This must be set before the activity is built, because the bridge reads the version
        // while it starts.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup drives the activity through create, start and resume, so the bridge and WebView
        // exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static boolean splashHolds(Activity activity) {
        // dispatchOnPreDraw returns true when a listener cancels the coming draw, so true means
        // the splash still holds the frame.
        return activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    /** What the WebView's client serves for the page at the URL; like a browser, it asks an empty path as "/". */
    public static String servedPage(WebView webView, String url) throws Exception {
        Uri page = Uri.parse(url);
        Uri requested = page.getPath().isEmpty() ? page.buildUpon().path("/").build() : page;
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return requested; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // This calls the client's interceptor directly with no network. If it gives no response
        // for the URL, getData throws a NullPointerException.
        return new String(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request)
                .getData().readAllBytes(), UTF_8);
    }

    /** The message that the page's script posts to the bridge for YueliAlipay.pay. */
    public static void sendPay(WebView webView, String callbackId, String orderInfo) throws Exception {
        // callbackId is what the bridge echoes back in its answer, so awaitAnswer can pick out the
        // reply to this call.
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", "YueliAlipay")
                .put("methodName", "pay")
                .put("options", new JSONObject().put("orderInfo", orderInfo));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    }

    /** Runs the main looper until the page has been sent the answer to the callback, and returns it. */
    public static String awaitAnswer(String callbackId, Supplier<List<String>> evaluatedScripts) throws Exception {
        // The closing quote keeps callback "1" from matching "10".
        String mark = "\"callbackId\":\"" + callbackId + "\"";
        // At most 1000 rounds with a 10 ms sleep each, so about 10 s plus idle time, before the
        // AssertionError.
        for (int attempt = 0; attempt < 1000; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : evaluatedScripts.get()) {
                if (script.contains(mark)) {
                    return script;
                }
            }
            // Sleeping gives work on other threads time to post its result to the main looper
            // before the next idle.
            Thread.sleep(10);
        }
        throw new AssertionError("No answer for callback " + callbackId);
    }
}
