/*
 * Asks a remote activity's binder for its process id and user id through raw binder transactions.
 * Both getters share ask, which writes the interface token, makes a synchronous call and reads
 * back a single int.
 */
package com.garrobex.hybridagentclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Handle on an activity that the Hybrid Agent runs in another profile. The remote binder answers
 * the getPid and getUid transactions of IHybridOnActivityResultCallback for that activity; the
 * local linker is the binder handed to the agent with the request.
 */
public class RemoteActivityHandle {
    private final IBinder remote;
    private final Binder localLinker;

    public RemoteActivityHandle(IBinder remote, Binder localLinker) {
        this.remote = remote;
        this.localLinker = localLinker;
    }

    public int getPid() {
        return ask(IHybridOnActivityResultCallback.Stub.TRANSACTION_getPid);
    }

    public int getUid() {
        return ask(IHybridOnActivityResultCallback.Stub.TRANSACTION_getUid);
    }

    // -1 when the remote side is gone.
    private int ask(int code) {
        // Both parcels come from the pool and go back to it in finally, whether the call succeeds
        // or throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
            // Flags 0 make the call synchronous, so reply is filled by the time transact returns.
            remote.transact(code, data, reply, 0);
            // readException rethrows an exception the remote side wrote into the reply. Only
            // RemoteException is caught below, so any other exception reaches the caller.
            reply.readException();
            return reply.readInt();
        } catch (RemoteException e) {
            return -1;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
