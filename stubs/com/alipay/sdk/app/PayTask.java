/*
 * Stand-in for the Alipay SDK's PayTask, the client of Alipay's payment service, which cannot be
 * had here. It pays nothing: every order is answered unpaid, as a payment the user cancelled
 * (resultStatus "6001") with an empty result.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {}

    /**
     * Ignores both arguments and answers 6001 at once; the real payV2 carries out the payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "No payment was made: this build has no Alipay client.");
        return result;
    }
}
