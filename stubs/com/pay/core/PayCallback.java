/*
 * Stand-in for the pay SDK's callback interface (the SDK can't be had here): the three answers
 * that PayManager gives.
 */
package com.pay.core;

public interface PayCallback {
    void onPaySuccess();

    void onPayCancel();

    void onPayResult(int resultCode);
}
