/*
 * Lets at most one payment run at a time: tryAcquire succeeds only while no payment holds the
 * gate, until release.
 */
package com.tellavo.yueli.alipay;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PaymentCallGate {
    private final AtomicBoolean paymentInFlight = new AtomicBoolean(false);

    public boolean tryAcquire() {
        return paymentInFlight.compareAndSet(false, true);
    }

    public void release() {
        paymentInFlight.set(false);
    }
}
