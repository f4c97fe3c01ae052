// Stand-in for the interface of the Alipay secure-payment service, which can't be had here:
// only the members that AlipayHelper calls.
package com.alipay.android.app;

import com.alipay.android.app.IRemoteServiceCallback;

interface IAlixPay {
    String Pay(String orderInfo);
    void registerCallback(IRemoteServiceCallback callback);
    void unregisterCallback(IRemoteServiceCallback callback);
}
