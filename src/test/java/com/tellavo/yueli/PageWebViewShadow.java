/*
 * Replaces WebView's progress with a value the tests set, and keeps every script run in the page
 * so that answers can be found later.
 */
package com.tellavo.yueli;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The WebView's part: the page's load progress, which the test sets, and every script run in the page. */
@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {
    /**
     * Static, so it applies to every WebView in the process until a test resets it.
     */
    static int progress;

    public final List<String> evaluatedScripts = new ArrayList<>();

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluatedScripts.add(script);
        // Delegates after recording so that ShadowWebView still tracks the last evaluated script.
        super.evaluateJavascript(script, callback);
    }
}
