/*
 * Exposes a pay method to the web layer that runs one Alipay payment at a time. pay checks its
 * input, claims the shared PaymentCallGate and hands PayTask.payV2 to a single worker thread. Each
 * outcome, whether success, SDK exception or refused submission, goes through completeOnce, which
 * settles the call on the main thread and frees the gate.
 */
package com.tellavo.yueli.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "YueliAlipay")
public class YueliAlipayPlugin extends Plugin {
    /**
     * A single thread, so payments run one after another; after shutdown, execute throws and the
     * outer catch rejects the call.
     */
    private final ExecutorService paymentExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PaymentCallGate paymentCallGate = new PaymentCallGate();

    @PluginMethod
    public void pay(PluginCall call) {
        String orderInfo = call.getString("orderInfo");
        if (orderInfo == null || orderInfo.trim().isEmpty()) {
            call.reject("orderInfo is required", "ALIPAY_ORDER_INFO_MISSING");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is not available", "ALIPAY_ACTIVITY_MISSING");
            return;
        }

        // Checked after the cheap validations so a request rejected for bad input never holds the
        // gate.
        if (!paymentCallGate.tryAcquire()) {
            call.reject("Another Alipay payment is in progress", "ALIPAY_PAYMENT_IN_PROGRESS");
            return;
        }

        // Per-call flag shared by every completion path so the call is resolved or rejected
        // exactly once.
        AtomicBoolean callCompleted = new AtomicBoolean(false);

        try {
            paymentExecutor.execute(() -> {
                try {
                    PayTask payTask = new PayTask(activity);
                    // payV2 runs here, off the main thread; true is the SDK's flag to show its
                    // loading view.
                    Map<String, String> sdkResult = payTask.payV2(orderInfo, true);
                    Map<String, String> normalizedResult = AlipayResultMapper.normalize(sdkResult);

                    JSObject result = new JSObject();
                    result.put("resultStatus", normalizedResult.get("resultStatus"));
                    result.put("result", normalizedResult.get("result"));
                    result.put("memo", normalizedResult.get("memo"));

                    completeOnce(callCompleted, () -> call.resolve(result));
                } catch (Exception error) {
                    completeOnce(
                            callCompleted,
                            () -> call.reject("Alipay payment failed", "ALIPAY_PAYMENT_FAILED", error)
                    );
                }
            });
        } catch (Exception error) {
            completeOnce(
                    callCompleted,
                    () -> call.reject("Alipay payment could not start", "ALIPAY_PAYMENT_START_FAILED", error)
            );
        }
    }

    /** Ends the worker thread with the activity; a payment already running finishes first. */
    @Override
    protected void handleOnDestroy() {
        paymentExecutor.shutdown();
    }

    private void completeOnce(AtomicBoolean callCompleted, Runnable completion) {
        mainHandler.post(() -> {
            if (!callCompleted.compareAndSet(false, true)) {
                return;
            }

            // Only the first completion of a call frees the gate; a later one returns early above
            // and cannot free a gate a newer call now holds.
            paymentCallGate.release();
            completion.run();
        });
    }
}
