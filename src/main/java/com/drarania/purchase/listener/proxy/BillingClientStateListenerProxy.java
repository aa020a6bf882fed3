/*
 * Wraps a BillingClientStateListener and relays both connection callbacks, disconnect and setup
 * finished, to it through the inherited runOnUiThread, passing the BillingResult on unchanged.
 */
package com.drarania.purchase.listener.proxy;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class BillingClientStateListenerProxy extends BaseListener implements BillingClientStateListener {

    public BillingClientStateListenerProxy(BillingClientStateListener listener) {
        mBillingClientStateListener = listener;
    }

    private BillingClientStateListener mBillingClientStateListener;

    @Override
    public void onBillingServiceDisconnected() {
        // A null wrapped listener makes both callbacks return without scheduling anything, so a
        // proxy built with null does nothing.
        if (null == mBillingClientStateListener) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBillingClientStateListener.onBillingServiceDisconnected();
            }
        });
    }

    @Override
    public void onBillingSetupFinished(@NonNull final BillingResult billingResult) {
        if (null == mBillingClientStateListener) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBillingClientStateListener.onBillingSetupFinished(billingResult);
            }
        });
    }

}
