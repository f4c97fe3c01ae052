/*
 * Runs one payment request at a time through a remote Alipay service over its AIDL interface.
 * pay() marks the helper busy, binds the service if no binder is held, and starts a worker thread.
 * That thread waits on mAlipayLock until onServiceConnected stores the binder and notifies, then
 * registers mCallback, calls Pay with the order string, unregisters, unbinds and drops the binder.
 * The result string, or null on an exception, always goes to the caller's Handler under the
 * caller's message code. During the call the service can ask through mCallback to open an
 * activity, which starts only if its package matches the bound service.
 */
package com.quararex.gsk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;

public class AlipayHelper {
	
	private static final String TAG = AlipayHelper.class.getSimpleName();
	
	private IAlixPay mAlixPay = null;
	/**
	 * Written in onServiceConnected and read from the remote callback thread in startActivity, so
	 * it is volatile to make the latest value visible there.
	 */
	private volatile String mAlixPayPackage = null;
	private Activity mActivity = null;
	
	@SuppressLint("UseValueOf")
	private Integer mAlipayLock = new Integer(0);
	
    /**
     * True from a pay() call that returned true until its worker's finally block runs; a second
     * pay() in that window returns false.
     */
    boolean mDoing = false;

    private ServiceConnection mAlixPayConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	Log.v(TAG, "onServiceConnected");
        	
        	synchronized (mAlipayLock) {
        		// Recorded so startActivity can refuse requests that name any other package.
        		mAlixPayPackage = className.getPackageName();
        		mAlixPay = IAlixPay.Stub.asInterface(service);
				// Wakes a worker already blocked in wait() when the binder arrives after the
				// worker started.
				mAlipayLock.notify();
			}
        }

        public void onServiceDisconnected(ComponentName className) {
        	Log.v(TAG, "onServiceDisconnected");
            
            mAlixPay = null;
        }
    };

    private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
		
		@Override
		public void startActivity(String packageName, String className, int callingPid, Bundle bundle)
				throws RemoteException {
			Log.v(TAG, "startActivity: [" + packageName + "][" + className + "][" + callingPid + "][" + bundle + "]");
			
			// Read once so the check and the log use the same value.
			String servicePackage = mAlixPayPackage;
			// A null name or a package other than the bound service's drops the request without
			// starting anything.
			if (packageName == null || className == null || !packageName.equals(servicePackage)) {
				Log.e(TAG, "startActivity: package does not match bound service [" + servicePackage + "]");
				return;
			}
			
			Intent intent = new Intent(Intent.ACTION_MAIN, null);

        	if (bundle == null)
        		bundle = new Bundle();
        	
        	try {
        		// Passes the caller's pid on in the extras; a failure here is only logged and the
        		// activity still starts.
        		bundle.putInt("CallingPid", callingPid);
        		intent.putExtras(bundle);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
        	
        	intent.setClassName(packageName, className);
        	mActivity.startActivity(intent);
		}
		
		@Override
		public void payEnd(boolean success, String result) throws RemoteException {
			Log.v(TAG, "payEnd: [" + success + "][" + result + "]");
		}
		
		@Override
		public boolean isHideLoadingScreen() throws RemoteException {
			Log.v(TAG, "isHideLoadingScreen");
			return false;
		}
	};

	
	
	
	public boolean pay(final String orderInfo, final int what, final Activity activity, final Handler callback) {
		Log.v(TAG, "pay");
		
		if (mDoing)
			return false;
		else
			mDoing = true;
		
		mActivity = activity;
		
        // If a binder from earlier is still held, no new bind happens and the worker uses it
        // directly.
        if (mAlixPay == null) {
        	Log.d(TAG, "mAlixPay is null");
        	// If the bind cannot start, the busy flag is reset and no message will ever be sent to
        	// the caller's Handler.
        	if (!mActivity.getApplicationContext().bindService(new Intent(IAlixPay.class.getName()).setPackage("com.alipay.android.app"), mAlixPayConnection, Context.BIND_AUTO_CREATE)) {
        		mDoing = false;
        		return false;
        	}
        }
        
        new Thread(new Runnable() {
            public void run() {
                String strRet = null;
                try {
                	// before send，need to check mAlixPay
                	synchronized (mAlipayLock) {
                		// Checked under the lock before waiting, so a notify from an earlier
                		// onServiceConnected is not missed and the wait is skipped.
                		if (mAlixPay == null) {
    						Log.d(TAG, "wait for binding mAlixPay - begin");
    						mAlipayLock.wait();
    						Log.d(TAG, "wait for binding mAlixPay - end");
						}
					}
                	
                	// register msp callback
                    mAlixPay.registerCallback(mCallback);

                    Log.d(TAG, "before mAlixPay: [" + orderInfo + "]");
                    // parse payment scheme and handle payment
                    strRet = mAlixPay.Pay(orderInfo);

                    Log.d(TAG, "after mAlixPay: [" + orderInfo + "] [" + strRet + "]");
					
					// unregister callbacks
                    mAlixPay.unregisterCallback(mCallback);

					// unbind alipay service
					mActivity.getApplicationContext().unbindService(mAlixPayConnection);
					// Cleared so the next pay() binds afresh.
					mAlixPay = null;
					
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				} finally {
					// Runs on success or exception, so the caller always gets a message; obj is
					// null when Pay threw or never ran.
					mDoing = false;
					
                    Message msg = new Message();
                    msg.what = what;
                    msg.obj = strRet;
                    callback.sendMessage(msg);
				}
            }
        }).start();
        
        // True means a message with code what will later arrive on callback.
        return true;
	}
	
}
