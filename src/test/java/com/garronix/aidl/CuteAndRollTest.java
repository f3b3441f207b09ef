/*
 * Checks that CuteAndRoll's AIDL stub and proxy agree on transaction codes and parcel layout. A
 * local stub is returned as is. A binder that hides its local interface makes asInterface build a
 * proxy, which writes parcels and hands them to the stub's onTransact.
 */
package com.garronix.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CuteAndRollTest {

    @Test
    public void callsThroughTheProxyReachTheStubInOrder() throws RemoteException {
        final List<Object> received = new ArrayList<>();
        final CuteAndRoll.Stub service = new CuteAndRoll.Stub() {
            @Override
            public void sendValues(int x, long y, boolean z, float f, double d, String content) {
                received.add(x + "," + y + "," + z + "," + f + "," + d + "," + content);
            }

            @Override
            public void sendMessage(String content) {
                received.add(content);
            }
        };
        assertSame(service, CuteAndRoll.Stub.asInterface(service));

        // a binder of another process: no local interface, so calls go through the proxy's parcels
        Binder remote = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning null here is what makes asInterface treat this binder as remote.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The parcels are forwarded unchanged, so the stub must read them in the order the
                // proxy wrote them.
                return service.onTransact(code, data, reply, flags);
            }
        };
        CuteAndRoll proxy = CuteAndRoll.Stub.asInterface(remote);
        proxy.sendValues(7, 8L, true, 1.5f, 2.25d, "v");
        proxy.sendMessage("hello");

        // Both calls arrive in order with every typed value intact; for example 1.5f prints as 1.5
        // and 2.25d as 2.25.
        assertEquals("7,8,true,1.5,2.25,v", received.get(0));
        assertEquals("hello", received.get(1));
    }
}
