/*
 * Checks the AIDL stub of IResultReceiver both ways. In the same process, asInterface returns the
 * receiver itself and calls go straight to it. When queryLocalInterface returns null, asInterface
 * wraps the binder in a proxy that sends each call through a Parcel.
 */
package com.lanranex.www.shotgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.IInterface;

import app.resultreceiver.IResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IResultReceiverTest {
    private int code;
    private Bundle data;

    private class Receiver extends IResultReceiver.Stub {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            code = resultCode;
            data = resultData;
        }
    }

    @Test
    public void resultsArriveInProcessAndThroughTheProxy() throws Exception {
        Receiver local = new Receiver();
        assertSame(local, IResultReceiver.Stub.asInterface(local));
        Bundle bundle = new Bundle();
        bundle.putString("key", "value");
        IResultReceiver.Stub.asInterface(local).onReceiveResult(3, bundle);
        assertEquals(3, code);
        assertSame(bundle, data);

        Receiver remote = new Receiver() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };
        IResultReceiver proxy = IResultReceiver.Stub.asInterface(remote);
        proxy.onReceiveResult(7, bundle);
        // Through the proxy the bundle arrives as a copy, so only its content is compared; a null
        // bundle arrives as null.
        assertEquals(7, code);
        assertEquals("value", data.getString("key"));
        proxy.onReceiveResult(8, null);
        assertEquals(8, code);
        assertNull(data);
    }
}
