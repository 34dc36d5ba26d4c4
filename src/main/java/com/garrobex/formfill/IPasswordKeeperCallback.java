/*
 * Carries one-way calls over Binder from the side holding a Proxy to the side that extends Stub.
 * The Proxy writes the interface token and the arguments into a parcel and sends it with
 * FLAG_ONEWAY, so the sender never waits and gets no reply. The Stub checks the token, reads the
 * arguments in the same order and calls its own methods. asInterface returns the Stub itself when
 * both sides share a process, else a new Proxy.
 */
package com.garrobex.formfill;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the password keeper app tells the keyboard of its state (a
 * {@code AutoFillState} name and the label of the current record), of form filling being turned
 * on or off, and asks it to show its bar.
 */
public interface IPasswordKeeperCallback extends IInterface {

    void onStateUpdated(String stateName, String label) throws RemoteException;

    void onFormFillChanged(boolean enabled) throws RemoteException;

    void showUi() throws RemoteException;

    /** The side that receives calls: extended by the keyboard's bar. */
    abstract class Stub extends Binder implements IPasswordKeeperCallback {
        static final String DESCRIPTOR = "com.garrobex.formfill.IPasswordKeeperCallback";
        /**
         * The three codes run consecutively from FIRST_CALL_TRANSACTION, which is 1:
         * onStateUpdated is 1, onFormFillChanged 2 and showUi 3. onTransact relies on this order
         * to test the range in one step.
         */
        static final int TRANSACTION_onStateUpdated = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onFormFillChanged = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_showUi = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPasswordKeeperCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPasswordKeeperCallback) {
                return (IPasswordKeeperCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 3 go to Binder unread. Inside that range, the final else can only
            // be showUi.
            if (code < TRANSACTION_onStateUpdated || code > TRANSACTION_showUi) {
                return super.onTransact(code, data, reply, flags);
            }
            // None of these branches writes to reply, because one-way calls arrive with no reply
            // parcel.
            data.enforceInterface(DESCRIPTOR);
            if (code == TRANSACTION_onStateUpdated) {
                // The state name is read first because Proxy writes it before the label.
                String state = data.readString();
                onStateUpdated(state, data.readString());
            } else if (code == TRANSACTION_onFormFillChanged) {
                // Any non-zero int counts as true; Proxy sends 1 or 0.
                onFormFillChanged(data.readInt() != 0);
            } else {
                showUi();
            }
            return true;
        }

        private static class Proxy implements IPasswordKeeperCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, Parcel data) throws RemoteException {
                try {
                    // FLAG_ONEWAY returns as soon as the call is queued, so no exception from the
                    // receiver reaches the caller and no reply parcel is needed.
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled even if transact throws, for example when the
                    // receiving process has died.
                    data.recycle();
                }
            }

            /**
             * Every call starts with the token that Stub.onTransact checks with enforceInterface.
             */
            private Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onStateUpdated(String stateName, String label) throws RemoteException {
                Parcel data = begin();
                data.writeString(stateName);
                data.writeString(label);
                call(TRANSACTION_onStateUpdated, data);
            }

            @Override
            public void onFormFillChanged(boolean enabled) throws RemoteException {
                Parcel data = begin();
                data.writeInt(enabled ? 1 : 0);
                call(TRANSACTION_onFormFillChanged, data);
            }

            @Override
            public void showUi() throws RemoteException {
                // showUi sends only the token; no arguments follow it.
                call(TRANSACTION_showUi, begin());
            }
        }
    }
}
