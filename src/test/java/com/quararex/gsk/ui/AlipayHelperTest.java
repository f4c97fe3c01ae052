/*
 * Drives AlipayHelper against the AlixPayStandIn service, which Robolectric hands to bindService
 * in place of a real payment app. A handler on the main looper collects each answer, and
 * awaitMessages pumps that looper until the expected count arrives. The tests check what a payment
 * sends back, which screen it asks for, and when the helper accepts or refuses a new payment.
 */
package com.quararex.gsk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;

import com.alipay.android.app.AlixPayStandIn;
import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AlipayHelperTest {

    /**
     * Copies each message because the looper recycles the original once handleMessage returns,
     * which would clear its what and obj before the assertions read them.
     */
    private static Handler handlerInto(final List<Message> messages) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
     * that posted messages are delivered. It then requires exactly count messages, so an extra
     * answer also fails.
     */
    private static void awaitMessages(List<Message> messages, int count) throws InterruptedException {
        for (int i = 0; i < 500 && messages.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, messages.size());
    }

    @Test
    public void payAnswersTheServiceResultToTheHandler() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final IRemoteServiceCallback[] registered = new IRemoteServiceCallback[1];
        AlixPayStandIn standIn = new AlixPayStandIn() {
            @Override
            public void registerCallback(IRemoteServiceCallback callback) {
                registered[0] = callback;
                super.registerCallback(callback);
            }
        };
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IAlixPay.class.getName()).setPackage(AlixPayStandIn.PACKAGE),
                new ComponentName(AlixPayStandIn.PACKAGE, AlixPayStandIn.class.getName()), standIn);
        List<Message> messages = new ArrayList<Message>();
        Handler handler = handlerInto(messages);

        AlipayHelper helper = new AlipayHelper();
        assertTrue(helper.pay("order-1", 7, activity, handler));
        // A second payment started before the first one answers is refused.
        assertFalse(helper.pay("order-2", 7, activity, handler));
        awaitMessages(messages, 1);
        assertEquals(7, messages.get(0).what);
        assertEquals("status=unpaid;order=order-1", messages.get(0).obj);
        Intent payScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlixPayStandIn.PAY_SCREEN, payScreen.getComponent().getClassName());
        assertEquals(AlixPayStandIn.PACKAGE, payScreen.getComponent().getPackageName());
        assertEquals(Process.myPid(), payScreen.getIntExtra("CallingPid", -1));
        assertEquals("order-1", payScreen.getStringExtra("orderInfo"));

        // A callback asking for a screen of another package starts nothing.
        registered[0].startActivity("com.example.other", "com.example.other.Screen", 1, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachPaymentBindsTheServiceAgainAndAFailedOneEndsWithNoResult() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowApplication application = shadowOf(activity.getApplication());
        // as on a device, unbinding calls no onServiceDisconnected
        application.setUnbindServiceCallsOnServiceDisconnected(false);
        Intent bind = new Intent(IAlixPay.class.getName()).setPackage(AlixPayStandIn.PACKAGE);
        ComponentName service = new ComponentName(AlixPayStandIn.PACKAGE, AlixPayStandIn.class.getName());
        application.setComponentNameAndServiceForBindServiceForIntent(bind, service, new AlixPayStandIn());
        List<Message> messages = new ArrayList<Message>();
        Handler handler = handlerInto(messages);
        AlipayHelper helper = new AlipayHelper();

        assertTrue(helper.pay("order-1", 7, activity, handler));
        awaitMessages(messages, 1);
        // Only the next bind gets this service, whose Pay throws, so the second payment succeeding
        // here shows that each payment binds again.
        application.setComponentNameAndServiceForBindServiceForIntent(bind, service, new AlixPayStandIn() {
            @Override
            public String Pay(String orderInfo) throws RemoteException {
                throw new RemoteException("service died");
            }
        });
        assertTrue(helper.pay("order-2", 7, activity, handler));
        awaitMessages(messages, 2);
        // A third payment is accepted after the failed one has answered, so the failure does not
        // leave the helper busy.
        assertTrue(helper.pay("order-3", 7, activity, handler));
        awaitMessages(messages, 3);
        // From here binding fails, and a fresh helper's pay returns false.
        application.declareActionUnbindable(IAlixPay.class.getName());

        assertFalse(new AlipayHelper().pay("order-4", 7, activity, handler));
        assertEquals("status=unpaid;order=order-1", messages.get(0).obj);
        // The failed payment still posted a message, with null as its result.
        assertNull(messages.get(1).obj);
    }
}
