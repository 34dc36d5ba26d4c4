/*
 * A binder interface for sending activity results back to a client. Its Stub decodes each incoming
 * parcel by transaction code and calls onActivityResult, getPid or getUid. The sender must write
 * the interface token, then the arguments in the order Stub reads them.
 */
package com.garrobex.hybridagentclient;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHybridOnActivityResultCallback extends IInterface {
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public int getPid();

	public int getUid();

	public static abstract class Stub extends Binder implements
			IHybridOnActivityResultCallback {
		/**
		 * enforceInterface checks this descriptor on every coded call, so senders must use the
		 * same string.
		 */
		private static final String DESCRIPTOR = "com.garrobex.hybridagentclient.IHybridOnActivityResultCallback";
		/**
		 * These codes must match the ones the sending side uses for each method.
		 */
		static final int TRANSACTION_onActivityResult = 1;
		static final int TRANSACTION_getPid = 2;
		static final int TRANSACTION_getUid = 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onActivityResult:
				data.enforceInterface(DESCRIPTOR);

				int _arg0 = data.readInt();
				int _arg1 = data.readInt();
				Intent _arg2;
				// An int flag comes before the Intent: zero means null, and any other value means
				// a parceled Intent follows.
				if (0 != data.readInt())
					_arg2 = (Intent) Intent.CREATOR.createFromParcel(data);
				else {
					_arg2 = null;
				}

				onActivityResult(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			case TRANSACTION_getPid:
				data.enforceInterface(DESCRIPTOR);
				int _result = getPid();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			case TRANSACTION_getUid:
				data.enforceInterface(DESCRIPTOR);
				int _result2 = getUid();

				reply.writeNoException();

				reply.writeInt(_result2);
				return true;
			}

			// Unknown codes fall through to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
