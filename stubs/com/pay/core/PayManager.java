/*
 * Stand-in for the pay SDK (billing can't be had here). It takes no money and answers every
 * payment unpaid: result -1. Only a test's own call to answerForTest may make it answer 0, paid.
 */
package com.pay.core;

import android.app.Activity;

public final class PayManager {
    private static PayManager instance;
    private static int answer = -1;
    public int lastAmount;

    /** The SDK's markers for its own result screens; the stand-in shows none. */
    public static void markCancel() {
    }

    public static void markSuccess() {
    }

    public static void init(Activity activity) {
        if (instance == null) {
            instance = new PayManager();
        }
    }

    public static PayManager getInstance() {
        return instance;
    }

    /** For tests only: the result code that the next payments get. */
    public static void answerForTest(int resultCode) {
        answer = resultCode;
    }

    public void pay(PayCallback callback, String title, String extra, int amount) {
        this.lastAmount = amount;
        callback.onPayResult(answer);
    }
}
