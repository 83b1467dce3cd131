/*
 * Tests how the OAID is read from the Asus supplementary identifier service and how OaidFetchTask
 * hands a result back. serve registers a binder for the service's bind intent, runs
 * AsusOaidGetter.doGet, and idles the main looper so the connection and the reply arrive. Every
 * outcome lands in got: a string on success or the exception on error. fetch runs the task on its
 * own thread and shows that nothing is delivered until the main looper runs.
 */
package com.tapsdk.tapad;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.tapsdk.tapad.oaid.IGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OaidTest {
    /**
     * Package of the service; supported() throws until a package by this name is installed.
     */
    static final String PKG = "com.asus.msa.SupplementaryDID";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Object> got = new ArrayList<>();
    final IGetter getter = new IGetter() {
        public void onOaidGetComplete(String oaid) { got.add(oaid); }
        public void onOaidGetError(Exception e) { got.add(e); }
    };

    // Asus's service as another process: answers isSupport (1) and getDid (3) under the descriptor.
    static class RemoteDid extends Binder {
        /**
         * What transaction 1 reports.
         */
        final boolean support;
        RemoteDid(boolean support) { this.support = support; }
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Fails unless the caller wrote this interface descriptor first.
            data.enforceInterface("com.asus.msa.SupplementaryDID.IDidAidlInterface");
            // The exception header goes before the value, in the order the proxy reads the reply.
            reply.writeNoException();
            // Code 1 answers the support check and code 3 the identifier; any other code is
            // reported as unhandled by returning false.
            if (code == 1) reply.writeInt(support ? 1 : 0);
            else if (code == 3) reply.writeString("remote-oaid");
            else return false;
            return true;
        }
    }

    private void serve(IBinder binder) {
        ComponentName cn = new ComponentName(PKG, PKG + ".SupplementaryDIDService");
        Intent intent = new Intent("com.asus.msa.action.ACCESS_DID").setComponent(cn);
        // Binding this exact intent, action plus component, hands back the given binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, binder);
        new AsusOaidGetter(app).doGet(getter);
        // Runs the queued connection callback so doGet finishes before the test checks got.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void asusGetterReadsOaidFromBoundService() {
        AsusOaidGetter asus = new AsusOaidGetter(app);
        // Throws while the package is absent.
        assertThrows(OaidException.class, asus::supported);
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(pi);
        asus.supported();
        // A local Stub is handed over directly, so its methods are called without transactions.
        serve(new IDidAidlInterface.Stub() {
            public boolean isSupport() { return true; }
            public String getDid() { return "local-oaid"; }
        });
        assertEquals(List.of("local-oaid"), got);
        // The getter unbinds after reading, which leaves one unbound connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void remoteServiceIsReadThroughProxy() {
        // A plain Binder has no local interface, so the getter goes through the proxy and
        // transactions 1 and 3.
        serve(new RemoteDid(true));
        assertEquals(List.of("remote-oaid"), got);
    }

    @Test
    public void unsupportedServiceOrRefusedBindIsError() {
        serve(new RemoteDid(false));
        // From here on, binding this action fails, so the second serve gets an error without any
        // transaction.
        shadowOf(app).declareActionUnbindable("com.asus.msa.action.ACCESS_DID");
        serve(new RemoteDid(true));
        assertEquals(2, got.size());
        // The first error comes from isSupport returning false.
        assertEquals("IDidAidlInterface#isSupport return false", ((OaidException) got.get(0)).getMessage());
        assertTrue(got.get(1) instanceof OaidException);
    }

    private void fetch(java.util.concurrent.Future<?> future, List<Object> out) throws Exception {
        // The callback records its thread, the result and the oaid, in that order.
        Thread worker = new Thread(new OaidFetchTask(new OaidClient(), future, (r, oaid) -> {
            out.add(Thread.currentThread());
            out.add(r);
            out.add(oaid);
        }));
        worker.start();
        worker.join();
        // Nothing has arrived while only the worker has run, so delivery waits for the main
        // looper, which the next line runs.
        assertTrue(out.isEmpty());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fetchTaskDeliversResultOnMainThread() throws Exception {
        OaidResult ok = new OaidResult(0, "ok");
        // Already run, so get returns at once with the result and the oaid string.
        FutureTask<Result<OaidResult, String>> done = new FutureTask<>(() -> new Result<>(ok, "abc"));
        done.run();
        fetch(done, got);
        // Delivered on the test thread, which is Robolectric's main thread.
        assertEquals(List.of(Thread.currentThread(), ok, "abc"), got);
    }

    @Test
    public void fetchTaskTimeoutGives2003AndFailureGives2004() throws Exception {
        List<Boolean> cancels = new ArrayList<>();
        // get with a timeout always times out, and cancel records its interrupt flag.
        CompletableFuture<Object> slow = new CompletableFuture<Object>() {
            @Override
            public Object get(long timeout, TimeUnit unit) throws TimeoutException {
                throw new TimeoutException();
            }
            @Override
            public boolean cancel(boolean interrupt) {
                cancels.add(interrupt);
                return super.cancel(interrupt);
            }
        };
        fetch(slow, got);
        assertEquals(2003, ((OaidResult) got.get(1)).code);
        assertEquals("", got.get(2));
        // The timed-out future is cancelled exactly once, with interruption.
        assertEquals(List.of(true), cancels);

        // Running it stores the exception, so get throws an ExecutionException.
        FutureTask<Object> failed = new FutureTask<>(() -> { throw new IllegalStateException("boom"); });
        failed.run();
        List<Object> out = new ArrayList<>();
        fetch(failed, out);
        assertEquals(2004, ((OaidResult) out.get(1)).code);
        assertEquals(List.of(Thread.currentThread(), out.get(1), ""), out);
    }
}
