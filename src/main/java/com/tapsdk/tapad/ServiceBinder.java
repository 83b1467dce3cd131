/*
 * Binds to a service, reads one string from its binder through a caller-supplied BinderReader, and
 * reports it to an IGetter. The connection unbinds itself after its first callback. Failures reach
 * getter.onOaidGetError by three paths: bindService throwing, bindService returning false, or the
 * reader throwing.
 */
package com.tapsdk.tapad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.tapsdk.tapad.oaid.IGetter;

/**
 * 绑定厂商 OAID 服务，连接后读取 OAID 并解绑
 */
public final class ServiceBinder {

    public interface BinderReader {
        String read(IBinder binder) throws RemoteException;
    }

    public static void bind(final Context context, Intent intent, final IGetter getter, final BinderReader reader) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    // The platform delivers ServiceConnection callbacks on the main thread, so a
                    // reader that blocks here blocks that thread. A null string from the reader is
                    // passed on to onOaidGetComplete as is.
                    String oaid = reader.read(binder);
                    getter.onOaidGetComplete(oaid);
                } catch (Exception e) {
                    getter.onOaidGetError(e);
                } finally {
                    // Unbinding in finally runs after either getter callback, so the connection is
                    // released even when the reader fails.
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        boolean bound;
        try {
            // BIND_AUTO_CREATE starts the service if it is not already running.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            getter.onOaidGetError(new OaidException(e));
            // Returning here keeps getter from also receiving the failed-bind error below.
            return;
        }
        if (!bound) {
            // Reached when the bind request was refused, so getter is told through this error
            // callback.
            getter.onOaidGetError(new OaidException("Service binding failed: " + intent.getComponent()));
        }
    }
}
