/*
 * Checks that calls on the password keeper service and its callback survive marshalling. remote()
 * wraps a stub in a Binder that hides its local interface, so asInterface must build a proxy that
 * writes each call into a Parcel and sends it through transact. Both stub implementations append a
 * text record to the shared calls list, and the tests compare that list to the expected order and
 * arguments, including null arrays. The callback binder passed to registerCallback comes out on
 * the service side as the same local stub, which the assertSame there checks.
 */
package com.garrobex.formfill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Calls made through the binder proxies arrive at the other side unchanged. */
@RunWith(RobolectricTestRunner.class)
public class IPasswordKeeperServiceTest {

    /**
     * Records in the order calls arrive; JUnit creates a new instance for each test, so every test
     * starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    /** A binder of another process: no local interface, calls go through transact. */
    private static Binder remote(final Binder target) {
        // onTransact hands the same parcels to target.transact, so the target's reply data reaches
        // the proxy that is waiting for it.
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning null makes asInterface wrap this binder in a proxy instead of handing
                // back a local object.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    private final IPasswordKeeperCallback.Stub callback = new IPasswordKeeperCallback.Stub() {
        @Override
        public void onStateUpdated(String stateName, String label) {
            calls.add("state " + stateName + " " + label);
        }

        @Override
        public void onFormFillChanged(boolean enabled) {
            calls.add("formFill " + enabled);
        }

        @Override
        public void showUi() {
            calls.add("showUi");
        }
    };

    private final IPasswordKeeperService.IPasswordKeeperServiceStub service =
            new IPasswordKeeperService.IPasswordKeeperServiceStub() {
        @Override public void performPrimaryAction() { calls.add("primary"); }
        @Override public void performRecord() { calls.add("record"); }
        @Override public void lockService() { calls.add("lock"); }
        @Override public void unlockService() { calls.add("unlock"); }
        @Override public void notifyUiShown() { calls.add("shown"); }
        @Override public void notifyUiHidden() { calls.add("hidden"); }

        @Override
        public void addCredentials(String[] ids, EditorInfo[] editors) {
            // editors[0] is read only when ids is not null; the tests pass both arrays filled or
            // both null.
            calls.add("add " + (ids == null ? "null" : ids.length + " " + editors[0].packageName));
        }

        @Override
        public boolean isPackageAllowed(String packageName) {
            // Only this package is allowed. The boolean result has to travel back in the reply
            // parcel for the proxy's assertions to pass.
            return "com.example.mail".equals(packageName);
        }

        @Override
        public void registerCallback(IPasswordKeeperCallback cb) throws RemoteException {
            // This runs inside onTransact, so a failed assertSame throws during the transaction.
            assertSame(callback, cb);
            // Calls back on the received callback, which adds showUi as the last entry of the
            // expected list.
            cb.showUi();
        }
    };

    @Test
    public void serviceCallsCrossTheBinder() throws RemoteException {
        IPasswordKeeperService proxy = IPasswordKeeperService.IPasswordKeeperServiceStub.asInterface(remote(service));

        // isPackageAllowed records nothing, so the list starts with unlock.
        assertTrue(proxy.isPackageAllowed("com.example.mail"));
        assertFalse(proxy.isPackageAllowed("com.example.other"));
        proxy.unlockService();
        EditorInfo editor = new EditorInfo();
        editor.packageName = "com.example.mail";
        proxy.addCredentials(new String[]{"user", "password"}, new EditorInfo[]{editor});
        // Null arrays must arrive as null and give "add null", not empty arrays.
        proxy.addCredentials(null, null);
        proxy.registerCallback(callback);
        assertEquals("[unlock, add 2 com.example.mail, add null, showUi]", calls.toString());
    }

    @Test
    public void callbackCallsCrossTheBinderAndALocalBinderStaysLocal() throws RemoteException {
        // A binder in the same process gives back the stub itself, with no proxy.
        assertSame(service, IPasswordKeeperService.IPasswordKeeperServiceStub.asInterface(service));
        assertNull(IPasswordKeeperCallback.Stub.asInterface(null));

        // The callback stub goes through the same remote wrapper, so its calls are marshalled too.
        IPasswordKeeperCallback proxy = IPasswordKeeperCallback.Stub.asInterface(remote(callback));
        proxy.onStateUpdated("STATE_SELECT", "mail");
        proxy.onFormFillChanged(false);
        assertEquals("[state STATE_SELECT mail, formFill false]", calls.toString());
    }
}
