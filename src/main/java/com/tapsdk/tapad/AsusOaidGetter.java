/*
 * Reads the device's OAID from a vendor supplementary-ID service. supported() checks that the
 * service's package is installed. doGet() binds to the service through ServiceBinder.
 * readDidFromBinder then turns the bound binder into the ID. It fails unless the remote side says
 * an ID is supported.
 */
package com.tapsdk.tapad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.IOAID;

/**
 * 华硕的获取
 */
public final class AsusOaidGetter implements IOAID {

    public final Context context;

    public AsusOaidGetter(Context context) {
        this.context = context;
    }

    @Override
    public final String getName() {
        return "Asus";
    }

    @Override
    public final void supported() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.asus.msa.SupplementaryDID", 0);
            if (pi == null) {
                throw new OaidException("找不到 com.asus.msa.SupplementaryDID 包");
            }
        } catch (Throwable t) {
            // Any failure is rethrown as OaidException, so callers only deal with that one type.
            // This includes PackageManager reporting the missing package as an exception.
            throw new OaidException(t);
        }
    }

    @Override
    public final void doGet(IGetter callback) {
        Intent intent = new Intent("com.asus.msa.action.ACCESS_DID");
        ComponentName componentName = new ComponentName(
                "com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService"
        );
        intent.setComponent(componentName);
        // The explicit component makes the intent reach only that service. readDidFromBinder is
        // handed to ServiceBinder as the function that reads the ID from the connected binder.
        ServiceBinder.bind(context, intent, callback, AsusOaidGetter::readDidFromBinder);
    }

    public static String readDidFromBinder(IBinder binder) throws RemoteException {
        IDidAidlInterface delegate;
        if (binder == null) {
            delegate = null;
        } else {
            // This is the usual AIDL lookup. A binder living in this process yields its local
            // interface, which is used directly. Otherwise calls go through a proxy across
            // processes.
            IInterface localInterface = binder.queryLocalInterface("com.asus.msa.SupplementaryDID.IDidAidlInterface");
            if (localInterface != null && localInterface instanceof IDidAidlInterface) {
                delegate = (IDidAidlInterface) localInterface;
            } else {
                delegate = new IDidAidlInterface.Stub.Proxy(binder);
            }
        }
        if (delegate == null) {
            throw new OaidException("IDidAidlInterface is null");
        }
        // isSupport() is asked before getDid(), so an unsupported service ends in an exception
        // rather than a returned value.
        if (!delegate.isSupport()) {
            throw new OaidException("IDidAidlInterface#isSupport return false");
        }
        return delegate.getDid();
    }
}
