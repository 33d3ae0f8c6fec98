/*
 * Sends YueliAlipay.pay messages through the bridge and checks the answers the page receives. The
 * PayTask stub always answers 6001, so a taken order resolves with that status. A blank order and
 * a second order while one is unanswered are rejected with error codes. Answers are read from
 * PageWebViewShadow's full script log.
 */
package com.tellavo.yueli.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.tellavo.yueli.PageWebViewShadow;
import com.tellavo.yueli.StartApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class YueliAlipayPluginTest {
    private WebView webView;

    @Before
    public void startApp() {
        // Each test gets a newly launched app, so no payment is left in flight from an earlier
        // test.
        webView = StartApp.launch().getBridge().getWebView();
    }

    @Test
    public void anOrderResolvesWithTheWalletsThreeKeys() throws Exception {
        StartApp.sendPay(webView, "1", "app_id=2021&biz_content=order-1");

        JSONObject answer = answer("1");
        assertTrue(answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(3, data.length());
        // 6001 and the empty result are what PayTask.payV2 returns, passed through with its three
        // keys only.
        assertEquals("6001", data.getString("resultStatus"));
        assertEquals("", data.getString("result"));
        assertFalse(data.getString("memo").isEmpty());
    }

    @Test
    public void aBlankOrderIsRejected() throws Exception {
        // Whitespace-only order info counts as missing.
        StartApp.sendPay(webView, "1", "  ");

        assertRejected(answer("1"), "ALIPAY_ORDER_INFO_MISSING");
    }

    @Test
    public void aSecondOrderWhileOneIsInFlightIsRejectedAndALaterOneIsTaken() throws Exception {
        StartApp.sendPay(webView, "1", "app_id=2021&biz_content=order-1");
        // Both messages are posted before the looper runs, so the second arrives while the first
        // is still in flight.
        StartApp.sendPay(webView, "2", "app_id=2021&biz_content=order-2");

        assertTrue(answer("1").getBoolean("success"));
        assertRejected(answer("2"), "ALIPAY_PAYMENT_IN_PROGRESS");

        // Once order 1 has been answered, a new order is accepted, which shows the in-flight state
        // is cleared after each answer.
        StartApp.sendPay(webView, "3", "app_id=2021&biz_content=order-3");
        assertTrue(answer("3").getBoolean("success"));
    }

    private JSONObject answer(String callbackId) throws Exception {
        // The shadow's own list holds every script, unlike getLastEvaluatedJavascript, so an
        // earlier answer is not lost to a later one.
        PageWebViewShadow page = Shadow.extract(webView);
        String script = StartApp.awaitAnswer(callbackId, () -> page.evaluatedScripts);
        // The answer is parsed as the JSON between the first '(' and the last ')' of the evaluated
        // script.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    private static void assertRejected(JSONObject answer, String code) throws Exception {
        assertFalse(answer.getBoolean("success"));
        assertEquals(code, answer.getJSONObject("error").getString("code"));
    }
}
