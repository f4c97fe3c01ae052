// Stand-in for the callback interface of the Alipay secure-payment service, which can't be had
// here: only the members that AlipayHelper implements.
package com.alipay.android.app;

import android.os.Bundle;

interface IRemoteServiceCallback {
    void startActivity(String packageName, String className, int callingPid, in Bundle bundle);
    void payEnd(boolean success, String result);
    boolean isHideLoadingScreen();
}
