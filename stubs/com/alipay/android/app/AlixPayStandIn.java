/*
 * An empty or null order gets an error string without touching the callback. Any other order needs
 * registerCallback to have been called first.
 */
package com.alipay.android.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * Stand-in for the Alipay secure-payment service, which can't be had here; for the tests only.
 * It takes no payment: it asks the caller to show a pay screen of its own package, then answers
 * that the order is unpaid.
 */
public class AlixPayStandIn extends IAlixPay.Stub {

    public static final String PACKAGE = "com.alipay.android.app";
    public static final String PAY_SCREEN = PACKAGE + ".PayScreen";

    private IRemoteServiceCallback mCallback;

    @Override
    public void registerCallback(IRemoteServiceCallback callback) {
        mCallback = callback;
    }

    @Override
    public void unregisterCallback(IRemoteServiceCallback callback) {
        if (mCallback == callback)
            mCallback = null;
    }

    @Override
    public String Pay(String orderInfo) throws RemoteException {
        if (orderInfo == null || orderInfo.isEmpty())
            return "status=error;memo=empty order info";

        Bundle bundle = new Bundle();
        bundle.putString("orderInfo", orderInfo);
        mCallback.startActivity(PACKAGE, PAY_SCREEN, Binder.getCallingPid(), bundle);

        String result = "status=unpaid;order=" + orderInfo;
        mCallback.payEnd(false, result);
        return result;
    }
}
