/*
 * Carries intent, activity and component-resolution requests over Binder between a Proxy and a
 * Stub subclass. Every call except releaseRemoteActivity starts with the interface token, a
 * flagged Intent and the profile uid. After that comes the caller uid, preceded by a linker binder
 * for requestRemoteActivity and followed by a package string for sendIntentTo. Stub.onTransact
 * reads the shared prefix once and switches on the code, while Proxy builds the same layout
 * through call and callVoid. Each call blocks for the reply, and its exception marker is read
 * before any binder, int flag or flagged ComponentName result.
 */
package com.garrobex.hybridagent;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the Hybrid Agent (app com.garrobex.infrastructure), which carries intents,
 * service starts and activities to another profile of the device. Written in the form the aidl
 * tool generates; the descriptor and the transaction codes must match the agent's copy.
 */
public interface IHybridAgentService extends IInterface {
    public void sendIntent(Intent intent, int profileUid, int uid) throws RemoteException;

    public void dispatchIntent(Intent intent, int profileUid, int uid) throws RemoteException;

    public void sendIntentTo(Intent intent, int profileUid, int uid, String packageName) throws RemoteException;

    public void startRemoteActivity(Intent intent, int profileUid, int uid) throws RemoteException;

    public IBinder requestRemoteActivity(Intent intent, int profileUid, IBinder linker, int uid) throws RemoteException;

    public void releaseRemoteActivity(int remoteUid, int remotePid, int uid) throws RemoteException;

    public ComponentName resolveComponent(Intent intent, int profileUid, int uid) throws RemoteException;

    public ComponentName resolveComponentName(Intent intent, int profileUid, int uid) throws RemoteException;

    public boolean canHandle(Intent intent, int profileUid, int uid) throws RemoteException;

    public static abstract class Stub extends Binder implements IHybridAgentService {
        private static final String DESCRIPTOR = "com.garrobex.hybridagent.IHybridAgentService";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION, which is 1, to canHandle at 9. onTransact
         * tests the range against the first and last codes, and its default branch serves codes 7
         * and 8, the two resolve calls.
         */
        static final int TRANSACTION_sendIntent = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_dispatchIntent = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendIntentTo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_startRemoteActivity = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_requestRemoteActivity = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_releaseRemoteActivity = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_resolveComponent = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_resolveComponentName = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_canHandle = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, else a proxy.
         */
        public static IHybridAgentService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IHybridAgentService) {
                return (IHybridAgentService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // A leading int flags whether a parcelable follows; 0 means null.
        static Intent readIntent(Parcel data) {
            // Reading the flag first keeps the parcel position right. With 0, nothing else was
            // written for the intent, so the next readInt is the profile uid.
            return data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
        }

        /**
         * Writes the flag 1 and then the intent, or only 0 for null; readIntent undoes exactly
         * this.
         */
        static void writeIntent(Parcel data, Intent intent) {
            if (intent != null) {
                data.writeInt(1);
                intent.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 9 go to Binder before any data is read.
            if (code < TRANSACTION_sendIntent || code > TRANSACTION_canHandle) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // releaseRemoteActivity has no intent or profile prefix, so it is handled before the
            // shared reads. Java evaluates arguments left to right, so the three ints arrive as
            // remoteUid, remotePid and uid, in the order Proxy writes them.
            if (code == TRANSACTION_releaseRemoteActivity) {
                releaseRemoteActivity(data.readInt(), data.readInt(), data.readInt());
                reply.writeNoException();
                return true;
            }
            // Every remaining code starts with the same intent and profile uid, read once here.
            Intent intent = readIntent(data);
            int profileUid = data.readInt();
            switch (code) {
                case TRANSACTION_sendIntent:
                    sendIntent(intent, profileUid, data.readInt());
                    break;
                case TRANSACTION_dispatchIntent:
                    dispatchIntent(intent, profileUid, data.readInt());
                    break;
                case TRANSACTION_sendIntentTo: {
                    // The uid is read into a local first because it precedes the package name in
                    // the parcel.
                    int uid = data.readInt();
                    sendIntentTo(intent, profileUid, uid, data.readString());
                    break;
                }
                case TRANSACTION_startRemoteActivity:
                    startRemoteActivity(intent, profileUid, data.readInt());
                    break;
                case TRANSACTION_requestRemoteActivity: {
                    // The linker binder sits between the profile uid and the caller uid, matching
                    // Proxy.requestRemoteActivity. The returned binder, possibly null, follows the
                    // no-exception marker.
                    IBinder linker = data.readStrongBinder();
                    IBinder result = requestRemoteActivity(intent, profileUid, linker, data.readInt());
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_canHandle: {
                    boolean result = canHandle(intent, profileUid, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default: {
                    int uid = data.readInt();
                    // Only codes 7 and 8 reach this branch. They share one layout and differ only
                    // in which method runs.
                    ComponentName result = code == TRANSACTION_resolveComponent
                            ? resolveComponent(intent, profileUid, uid) : resolveComponentName(intent, profileUid, uid);
                    reply.writeNoException();
                    // The reply carries 1 and then the ComponentName, or 0 for null, which
                    // Proxy.readComponent reads back.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // The four void calls reply with only the no-exception marker.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IHybridAgentService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the interface token, the intent and the profile, then the ints and the string
             * given, and runs the transaction. The caller reads and recycles the reply.
             */
            private Parcel call(int code, Parcel reply, Intent intent, int profileUid, int uid, String packageName)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeIntent(data, intent);
                    data.writeInt(profileUid);
                    data.writeInt(uid);
                    // Only sendIntentTo passes a package name. The others pass null, so their
                    // parcels end at the uid.
                    if (packageName != null) {
                        data.writeString(packageName);
                    }
                    // Flags 0 waits for the reply. readException then rethrows an exception the
                    // agent wrote, before the caller reads any result.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    // Only data is recycled here. The reply goes back to the caller, who must
                    // recycle it after reading.
                    data.recycle();
                }
            }

            private void callVoid(int code, Intent intent, int profileUid, int uid, String packageName)
                    throws RemoteException {
                // The reply holds nothing after the marker, so it is recycled at once.
                call(code, Parcel.obtain(), intent, profileUid, uid, packageName).recycle();
            }

            @Override
            public void sendIntent(Intent intent, int profileUid, int uid) throws RemoteException {
                callVoid(TRANSACTION_sendIntent, intent, profileUid, uid, null);
            }

            @Override
            public void dispatchIntent(Intent intent, int profileUid, int uid) throws RemoteException {
                callVoid(TRANSACTION_dispatchIntent, intent, profileUid, uid, null);
            }

            @Override
            public void sendIntentTo(Intent intent, int profileUid, int uid, String packageName) throws RemoteException {
                callVoid(TRANSACTION_sendIntentTo, intent, profileUid, uid, packageName);
            }

            @Override
            public void startRemoteActivity(Intent intent, int profileUid, int uid) throws RemoteException {
                callVoid(TRANSACTION_startRemoteActivity, intent, profileUid, uid, null);
            }

            @Override
            public IBinder requestRemoteActivity(Intent intent, int profileUid, IBinder linker, int uid)
                    throws RemoteException {
                // Does not use call, because the linker binder has to go between the profile uid
                // and the caller uid.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeIntent(data, intent);
                    data.writeInt(profileUid);
                    data.writeStrongBinder(linker);
                    data.writeInt(uid);
                    remote.transact(TRANSACTION_requestRemoteActivity, data, reply, 0);
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void releaseRemoteActivity(int remoteUid, int remotePid, int uid) throws RemoteException {
                // Writes no intent or profile, matching the early branch in onTransact for this
                // code.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(remoteUid);
                    data.writeInt(remotePid);
                    data.writeInt(uid);
                    remote.transact(TRANSACTION_releaseRemoteActivity, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Takes over the reply from call and recycles it after reading the flag and, if the
             * flag is non-zero, the ComponentName.
             */
            private ComponentName readComponent(Parcel reply) {
                try {
                    return reply.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public ComponentName resolveComponent(Intent intent, int profileUid, int uid) throws RemoteException {
                // A null result on the agent's side arrives as flag 0 and is returned here as
                // null.
                return readComponent(call(TRANSACTION_resolveComponent, Parcel.obtain(), intent, profileUid, uid, null));
            }

            @Override
            public ComponentName resolveComponentName(Intent intent, int profileUid, int uid) throws RemoteException {
                return readComponent(call(TRANSACTION_resolveComponentName, Parcel.obtain(), intent, profileUid, uid, null));
            }

            @Override
            public boolean canHandle(Intent intent, int profileUid, int uid) throws RemoteException {
                Parcel reply = call(TRANSACTION_canHandle, Parcel.obtain(), intent, profileUid, uid, null);
                try {
                    // The agent writes 1 for true and 0 for false.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
