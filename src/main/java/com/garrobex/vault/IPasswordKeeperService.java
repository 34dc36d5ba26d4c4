/*
 * Binder contract for calls from the keyboard to the vault's form-fill service: Stub unpacks each
 * transaction and calls the abstract method, Proxy packs calls for a remote binder. Unlike the
 * callback interface, every call here waits for a reply; the receiver writes a no-exception marker
 * and, for isFormFillAllowed, a result int, which Proxy reads back in that order. registerCallback
 * carries an IPasswordKeeperCallback binder so the service can report back one-way.
 */
package com.garrobex.vault;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.inputmethod.EditorInfo;

/**
 * Binder interface of the vault app's form-fill service, as the keyboard's auto-fill bar calls it:
 * pick a password or fill the current record, start and stop recording, save typed credentials,
 * and ask whether an app may be filled.
 */
public interface IPasswordKeeperService extends IInterface {

    void showPasswordPicker() throws RemoteException;

    void fill() throws RemoteException;

    void startRecording() throws RemoteException;

    void stopRecording() throws RemoteException;

    /** Both arrays may be null: the service then saves what it recorded itself. */
    void addCredentials(String[] ids, EditorInfo[] editors) throws RemoteException;

    boolean isFormFillAllowed(String packageName) throws RemoteException;

    void notifyUiShown() throws RemoteException;

    void notifyUiHidden() throws RemoteException;

    void registerCallback(IPasswordKeeperCallback callback) throws RemoteException;

    /** The side that receives calls: extended by the vault's service. */
    abstract class IPasswordKeeperServiceStub extends Binder implements IPasswordKeeperService {
        /**
         * Interface token written by Proxy and checked by enforceInterface; both sides must use
         * this exact string.
         */
        static final String DESCRIPTOR = "com.garrobex.vault.IPasswordKeeperService";
        /**
         * Nine consecutive codes; the range check in onTransact and its default branch rely on
         * REGISTER_CALLBACK being the highest.
         */
        static final int SHOW_PICKER = FIRST_CALL_TRANSACTION;
        static final int FILL = FIRST_CALL_TRANSACTION + 1;
        static final int START_RECORDING = FIRST_CALL_TRANSACTION + 2;
        static final int STOP_RECORDING = FIRST_CALL_TRANSACTION + 3;
        static final int ADD_CREDENTIALS = FIRST_CALL_TRANSACTION + 4;
        static final int IS_PACKAGE_ALLOWED = FIRST_CALL_TRANSACTION + 5;
        static final int UI_SHOWN = FIRST_CALL_TRANSACTION + 6;
        static final int UI_HIDDEN = FIRST_CALL_TRANSACTION + 7;
        static final int REGISTER_CALLBACK = FIRST_CALL_TRANSACTION + 8;

        public IPasswordKeeperServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder in this process yields the local Stub directly;
         * otherwise a Proxy wraps it.
         */
        public static IPasswordKeeperService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPasswordKeeperService) {
                return (IPasswordKeeperService) local;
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
            // Codes outside SHOW_PICKER to REGISTER_CALLBACK go to Binder's default handling, so
            // the switch sees only the nine.
            if (code < SHOW_PICKER || code > REGISTER_CALLBACK) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a request whose token is not DESCRIPTOR with SecurityException.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case SHOW_PICKER: showPasswordPicker(); break;
                case FILL: fill(); break;
                case START_RECORDING: startRecording(); break;
                case STOP_RECORDING: stopRecording(); break;
                case ADD_CREDENTIALS:
                    // The ids array is read before the editors, matching Proxy's write order; a
                    // null array written by Proxy comes back as null.
                    String[] ids = data.createStringArray();
                    // EditorInfo entries are rebuilt through its CREATOR.
                    addCredentials(ids, data.createTypedArray(EditorInfo.CREATOR));
                    break;
                case IS_PACKAGE_ALLOWED:
                    // Returns early after writing the result, so the shared writeNoException below
                    // is not written a second time.
                    boolean allowed = isFormFillAllowed(data.readString());
                    reply.writeNoException();
                    reply.writeInt(allowed ? 1 : 0);
                    return true;
                case UI_SHOWN: notifyUiShown(); break;
                case UI_HIDDEN: notifyUiHidden(); break;
                // Only REGISTER_CALLBACK reaches here after the range check; a null binder gives a
                // null callback.
                default: registerCallback(IPasswordKeeperCallback.Stub.asInterface(data.readStrongBinder()));
            }
            // Written only after the method has returned normally.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IPasswordKeeperService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Sends the call, reads the reply's exception, and returns the int that follows, if any. */
            private int call(int code, Parcel data, boolean hasResult) throws RemoteException {
                // Every call needs a reply parcel, void ones too, because readException must see
                // the receiver's marker.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0: the calling thread blocks until the service has replied.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the receiver recorded in the reply, before any result
                    // is read.
                    reply.readException();
                    // Example: isFormFillAllowed passes true and reads the 1 or 0 written after
                    // the marker; void calls get 0, which they ignore.
                    return hasResult ? reply.readInt() : 0;
                } finally {
                    // Both parcels are recycled on every path, so callers must not touch data
                    // after call.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void showPasswordPicker() throws RemoteException {
                // Void calls still wait for the reply and rethrow the receiver's exception through
                // call.
                call(SHOW_PICKER, begin(), false);
            }

            @Override
            public void fill() throws RemoteException {
                call(FILL, begin(), false);
            }

            @Override
            public void startRecording() throws RemoteException {
                call(START_RECORDING, begin(), false);
            }

            @Override
            public void stopRecording() throws RemoteException {
                call(STOP_RECORDING, begin(), false);
            }

            @Override
            public void addCredentials(String[] ids, EditorInfo[] editors) throws RemoteException {
                Parcel data = begin();
                // Null arrays travel as a null marker and come back as null on the stub, which
                // reaches the service's case of saving what it recorded itself.
                data.writeStringArray(ids);
                data.writeTypedArray(editors, 0);
                call(ADD_CREDENTIALS, data, false);
            }

            @Override
            public boolean isFormFillAllowed(String packageName) throws RemoteException {
                Parcel data = begin();
                data.writeString(packageName);
                // Any non-zero reply int means allowed.
                return call(IS_PACKAGE_ALLOWED, data, true) != 0;
            }

            @Override
            public void notifyUiShown() throws RemoteException {
                call(UI_SHOWN, begin(), false);
            }

            @Override
            public void notifyUiHidden() throws RemoteException {
                call(UI_HIDDEN, begin(), false);
            }

            @Override
            public void registerCallback(IPasswordKeeperCallback callback) throws RemoteException {
                Parcel data = begin();
                // A null callback is sent as a null binder; the stub then passes null to
                // registerCallback.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(REGISTER_CALLBACK, data, false);
            }
        }
    }
}
