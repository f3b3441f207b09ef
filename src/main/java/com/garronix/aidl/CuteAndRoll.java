/*
 * Defines a two-call Binder interface together with both ends of its transport. A caller gets an
 * instance from Stub.asInterface, which returns the local object when the binder was attached in
 * this process and otherwise wraps it in Proxy2. Proxy2 writes the interface token and the
 * arguments into a Parcel and transacts with a numeric code. On the receiving side Stub.onTransact
 * checks the token, reads the arguments back in the same order and dispatches to the concrete
 * sendValues or sendMessage. Both ends must agree on the descriptor, the transaction codes and the
 * field order of each call.
 */
package com.garronix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CuteAndRoll extends IInterface {

    void sendValues(int x,
                    long y,
                    boolean z,
                    float f,
                    double d,
                    String content
    ) throws RemoteException;

    void sendMessage(String content) throws RemoteException;

    abstract class Stub extends Binder implements CuteAndRoll {

        /**
         * Both ends compare against this descriptor: attachInterface registers it,
         * enforceInterface checks it on incoming calls, and INTERFACE_TRANSACTION replies with it,
         * so a peer built with another string cannot call in.
         */
        private static final String DESCRIPTOR = "com.garronix.util.ICuteAndRoll";

        /**
         * Codes are numbered upward from FIRST_CALL_TRANSACTION, so sendValues is the first code
         * and sendMessage the next; a peer in another process must use the same numbers.
         */
        static final int TRANSACTION_sendValues = Binder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendMessage = Binder.FIRST_CALL_TRANSACTION + 1;


        public Stub() {
            // Attaching this object under the descriptor makes queryLocalInterface on this binder
            // return it directly, so same-process callers skip parceling altogether.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a CuteAndRoll interface,
         * generating a proxy if needed.
         */
        public static CuteAndRoll asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process has no local interface and yields null, which leads to
            // a Proxy2; the instanceof test also rejects an object registered under this
            // descriptor that has another type.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof CuteAndRoll) {
                return (CuteAndRoll) iin;
            }
            return new Proxy2(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query; no token is checked for this code.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendValues: {
                    // enforceInterface throws before any argument is read if the caller's token
                    // differs from the descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    final int _arg0 = data.readInt();
                    final long _arg1 = data.readLong();
                    // The boolean arrives as an int, matching Proxy2's 1 or 0, and any non-zero
                    // value reads as true.
                    final boolean _arg2 = (0 != data.readInt());
                    final float _arg3 = data.readFloat();
                    final double _arg4 = data.readDouble();
                    final String _arg5 = data.readString();
                    sendValues(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    // This writes the success header that the proxy's readException expects to
                    // find before it returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0 = data.readString();
                    sendMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy2 implements CuteAndRoll {
            private IBinder mRemote;

            Proxy2(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void sendValues(int x, long y, boolean z, float f, double d, String content) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(x);
                    _data.writeLong(y);
                    _data.writeInt(((z) ? (1) : (0)));
                    _data.writeFloat(f);
                    _data.writeDouble(d);
                    _data.writeString(content);
                    // Flags 0 makes this a blocking call: the calling thread waits until the
                    // remote onTransact has returned.
                    mRemote.transact(Stub.TRANSACTION_sendValues, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendMessage(String content) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the string follows the token, which matches the single readString in
                    // onTransact for this code.
                    _data.writeString(content);
                    mRemote.transact(Stub.TRANSACTION_sendMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

}
