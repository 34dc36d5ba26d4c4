/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.garrobex.ddt;
/** The native diagnostics daemon ("diagnosticsd"). */
public interface IDiagnosticsDaemon extends android.os.IInterface
{
  /** Default implementation for IDiagnosticsDaemon. */
  public static class Default implements com.garrobex.ddt.IDiagnosticsDaemon
  {
    /**
     * Every method of Default does nothing and returns 0. A Proxy reaches a Default only after it
     * is installed with setDefaultImpl and the remote reports a transaction code as unhandled.
     */
    @Override public int startShellLogging(int type, java.lang.String outputPath) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public void stopShellLogging(int id) throws android.os.RemoteException
    {
    }
    /**
     * The write end passed in is ignored: nothing is written to it and 0 comes back.
     */
    @Override public int dumpKernelLogs(android.os.ParcelFileDescriptor writeEnd) throws android.os.RemoteException
    {
      return 0;
    }
    @Override
    public android.os.IBinder asBinder() {
      // Null, because a Default is not backed by any binder object.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.garrobex.ddt.IDiagnosticsDaemon
  {
    /**
     * Every Proxy call writes this as the interface token, and onTransact checks it with
     * enforceInterface, so both processes must use the same string.
     */
    private static final java.lang.String DESCRIPTOR = "com.garrobex.ddt.IDiagnosticsDaemon";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find it
      // when caller and daemon share a process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.garrobex.ddt.IDiagnosticsDaemon interface,
     * generating a proxy if needed.
     */
    public static com.garrobex.ddt.IDiagnosticsDaemon asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // When the binder is local this yields the Stub itself, so calls become plain method calls
      // with no parcels. A remote binder yields null and falls through to a new Proxy, which is
      // never cached.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.garrobex.ddt.IDiagnosticsDaemon))) {
        return ((com.garrobex.ddt.IDiagnosticsDaemon)iin);
      }
      return new com.garrobex.ddt.IDiagnosticsDaemon.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers the descriptor query without enforceInterface, because this transaction carries
        // no interface token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_startShellLogging:
        {
          // Throws SecurityException if the caller's token differs from DESCRIPTOR, and does so
          // before any argument is read.
          data.enforceInterface(descriptor);
          int _arg0;
          // Arguments are read in the order Proxy.startShellLogging writes them: the int type,
          // then the path string.
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _result = this.startShellLogging(_arg0, _arg1);
          // The no-exception marker goes before the result, so Proxy's readException consumes it
          // before readInt.
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_stopShellLogging:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.stopShellLogging(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_dumpKernelLogs:
        {
          data.enforceInterface(descriptor);
          android.os.ParcelFileDescriptor _arg0;
          // A leading 0 stands for a null descriptor. Any other value means a ParcelFileDescriptor
          // follows, as Proxy.dumpKernelLogs writes 1 and then the descriptor.
          if ((0!=data.readInt())) {
            _arg0 = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          int _result = this.dumpKernelLogs(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        default:
        {
          // Unknown codes go to Binder, which returns false for codes it does not know. The Proxy
          // then sees false and may fall back to the default implementation.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.garrobex.ddt.IDiagnosticsDaemon
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public int startShellLogging(int type, java.lang.String outputPath) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(type);
          _data.writeString(outputPath);
          // Flags 0 makes this a blocking call that waits for the reply. _status is false when the
          // remote does not handle this code.
          boolean _status = mRemote.transact(Stub.TRANSACTION_startShellLogging, _data, _reply, 0);
          // The call goes to the default only when the remote did not handle the code and a
          // default is installed. Otherwise readException rethrows any exception the daemon wrote.
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().startShellLogging(type, outputPath);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          // The finally block also runs after the early return to the default, so both parcels are
          // recycled on every path.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void stopShellLogging(int id) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(id);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stopShellLogging, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stopShellLogging(id);
            return;
          }
          // There is no result to read, but the call still waits for the reply so that a
          // daemon-side exception reaches the caller.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int dumpKernelLogs(android.os.ParcelFileDescriptor writeEnd) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((writeEnd!=null)) {
            _data.writeInt(1);
            writeEnd.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_dumpKernelLogs, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().dumpKernelLogs(writeEnd);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Shared by all Proxy instances; it is filled at most once through setDefaultImpl and never
       * cleared.
       */
      public static com.garrobex.ddt.IDiagnosticsDaemon sDefaultImpl;
    }
    /**
     * Codes count up from FIRST_CALL_TRANSACTION, which is 1, so startShellLogging is 1,
     * stopShellLogging 2 and dumpKernelLogs 3. The daemon must number its methods the same way.
     */
    static final int TRANSACTION_startShellLogging = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_stopShellLogging = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_dumpKernelLogs = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    public static boolean setDefaultImpl(com.garrobex.ddt.IDiagnosticsDaemon impl) {
      // Only the first non-null impl is stored. Later calls, and any call with null, return false
      // and change nothing.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.garrobex.ddt.IDiagnosticsDaemon getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public int startShellLogging(int type, java.lang.String outputPath) throws android.os.RemoteException;
  public void stopShellLogging(int id) throws android.os.RemoteException;
  public int dumpKernelLogs(android.os.ParcelFileDescriptor writeEnd) throws android.os.RemoteException;
}
