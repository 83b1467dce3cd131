/*
 * Binder interface for a device-id service, laid out the way AIDL generates it. Stub is the
 * service-side base that attaches itself under DESCRIPTOR. Proxy is the client side: it wraps a
 * remote IBinder and turns each method into a transact call. Each Proxy call writes the interface
 * token, sends a fixed transaction code, rethrows any remote exception through readException, then
 * reads one reply value. The descriptor and transaction codes must match the remote service
 * exactly, or calls fail or read the wrong data.
 */
package com.tapsdk.tapad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 华硕 SupplementaryDID 服务的接口
 */
public interface IDidAidlInterface extends IInterface {

    boolean isSupport() throws RemoteException;

    String getDid() throws RemoteException;

    abstract class Stub extends Binder implements IDidAidlInterface {
        /**
         * Sent as the interface token at the start of every Proxy call.
         */
        public static final String DESCRIPTOR = "com.asus.msa.SupplementaryDID.IDidAidlInterface";

        public Stub() {
            // attachInterface lets queryLocalInterface with DESCRIPTOR return this object itself
            // for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IDidAidlInterface {
            public final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isSupport() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a synchronous call that blocks the calling thread until
                    // the reply arrives.
                    remote.transact(1, data, reply, 0);
                    // readException must run before reading the result, because the reply begins
                    // with the exception status written by the service.
                    reply.readException();
                    // The boolean travels as an int, and any non-zero value means true.
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels are recycled in finally, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getDid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    // Returns whatever string the service wrote, which may be null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
