/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.garrobex.ddt;
/** The diagnostics service ("diagnostics"). */
public interface IDiagnosticService extends android.os.IInterface
{
  /** Default implementation for IDiagnosticService. */
  public static class Default implements com.garrobex.ddt.IDiagnosticService
  {
    /**
     * Every Default method does nothing and returns 0, 0L or null. Once set through
     * setDefaultImpl, it is the fallback the Proxy calls when a transaction is not handled.
     */
    @Override public long send(int source, int id0, int id1, int id2, int id3, java.lang.String creatorId, java.lang.String json) throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public int append(long euid, java.lang.String command) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int append_log(long euid, int level, java.lang.String log) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public android.os.ParcelFileDescriptor open(long euid, java.lang.String name, java.lang.String mimeType) throws android.os.RemoteException
    {
      return null;
    }
    @Override public int send_file(long euid, android.os.ParcelFileDescriptor pfd, java.lang.String name, long length) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public java.lang.String get_guid(long euid) throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String get_sysvars() throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String admin(java.lang.String cmd) throws android.os.RemoteException
    {
      return null;
    }
    @Override public int diagnosticsEnabled() throws android.os.RemoteException
    {
      return 0;
    }
    /**
     * Default has no Binder behind it, so asBinder gives null.
     */
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.garrobex.ddt.IDiagnosticService
  {
    /**
     * The interface token written first into every request and checked by enforceInterface; both
     * processes must use the same string.
     */
    private static final java.lang.String DESCRIPTOR = "com.garrobex.ddt.IDiagnosticService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering this object under the descriptor lets queryLocalInterface in asInterface
      // return it directly when the caller and the service share a process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.garrobex.ddt.IDiagnosticService interface,
     * generating a proxy if needed.
     */
    public static com.garrobex.ddt.IDiagnosticService asInterface(android.os.IBinder obj)
    {
      // A null binder yields null, not a proxy.
      if ((obj==null)) {
        return null;
      }
      // Calls within one process skip parceling, because the local object is returned as is. Any
      // other binder is wrapped in a Proxy that marshals each call.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.garrobex.ddt.IDiagnosticService))) {
        return ((com.garrobex.ddt.IDiagnosticService)iin);
      }
      return new com.garrobex.ddt.IDiagnosticService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Runs on the service side for each incoming call. The code picks the method, and the
     * arguments are read from data in exactly the order the Proxy wrote them. The result goes into
     * reply after a no-exception header, and returning true marks the code as handled.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers the standard descriptor query without checking a token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_send:
        {
          // Rejects a request whose leading token is not this DESCRIPTOR by throwing
          // SecurityException.
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          int _arg3;
          _arg3 = data.readInt();
          int _arg4;
          _arg4 = data.readInt();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          // The arguments map in order to source, id0 to id3, creatorId and json.
          long _result = this.send(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
          // The no-exception header must come before the result, because the Proxy's readException
          // consumes it before reading the value.
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_append:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _result = this.append(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_append_log:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _arg2;
          _arg2 = data.readString();
          int _result = this.append_log(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_open:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          android.os.ParcelFileDescriptor _result = this.open(_arg0, _arg1, _arg2);
          reply.writeNoException();
          // A 1 or 0 marker tells the reader whether a descriptor follows; null travels as a 0
          // alone.
          if ((_result!=null)) {
            reply.writeInt(1);
            // With PARCELABLE_WRITE_RETURN_VALUE, the descriptor returned by open is closed in
            // this process once it is written into the reply; the caller owns its own copy.
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_send_file:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          android.os.ParcelFileDescriptor _arg1;
          // Mirrors the Proxy's marker: 0 means a null descriptor, and otherwise a descriptor is
          // read from the parcel.
          if ((0!=data.readInt())) {
            _arg1 = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          java.lang.String _arg2;
          _arg2 = data.readString();
          long _arg3;
          _arg3 = data.readLong();
          int _result = this.send_file(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_get_guid:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          java.lang.String _result = this.get_guid(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_get_sysvars:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.get_sysvars();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_admin:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _result = this.admin(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_diagnosticsEnabled:
        {
          data.enforceInterface(descriptor);
          int _result = this.diagnosticsEnabled();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        default:
        {
          // Unknown codes go to Binder's own handling, which returns false for codes it does not
          // know.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Client side for a remote binder. Each call obtains request and reply parcels, writes the
     * token and arguments, and blocks in transact until the reply arrives. It then rethrows any
     * remote exception through readException and reads the result. Both parcels are recycled in
     * finally, also on an early return.
     */
    private static class Proxy implements com.garrobex.ddt.IDiagnosticService
    {
      /**
       * The remote binder that every call goes through; asBinder returns it.
       */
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
      @Override public long send(int source, int id0, int id1, int id2, int id3, java.lang.String creatorId, java.lang.String json) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          // The token comes first, then the arguments in the order onTransact reads them.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(source);
          _data.writeInt(id0);
          _data.writeInt(id1);
          _data.writeInt(id2);
          _data.writeInt(id3);
          _data.writeString(creatorId);
          _data.writeString(json);
          // Flag 0 makes the call wait for the reply. If transact returns false and a default
          // implementation was set, the call goes to that implementation instead of reading the
          // reply.
          boolean _status = mRemote.transact(Stub.TRANSACTION_send, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().send(source, id0, id1, id2, id3, creatorId, json);
          }
          // Throws here if the service reported an exception, before any result is read.
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          // The reply is recycled before the request; both go back to the pool even when transact
          // or readException throws.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int append(long euid, java.lang.String command) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(euid);
          _data.writeString(command);
          // Same request shape as the append case in onTransact: euid, then command.
          boolean _status = mRemote.transact(Stub.TRANSACTION_append, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().append(euid, command);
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
      @Override public int append_log(long euid, int level, java.lang.String log) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(euid);
          _data.writeInt(level);
          _data.writeString(log);
          // The order euid, level, log must match the reads in onTransact.
          boolean _status = mRemote.transact(Stub.TRANSACTION_append_log, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().append_log(euid, level, log);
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
      @Override public android.os.ParcelFileDescriptor open(long euid, java.lang.String name, java.lang.String mimeType) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.ParcelFileDescriptor _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(euid);
          _data.writeString(name);
          _data.writeString(mimeType);
          boolean _status = mRemote.transact(Stub.TRANSACTION_open, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().open(euid, name, mimeType);
          }
          _reply.readException();
          // Reads the marker written by the open case in onTransact; 0 gives null.
          if ((0!=_reply.readInt())) {
            _result = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int send_file(long euid, android.os.ParcelFileDescriptor pfd, java.lang.String name, long length) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(euid);
          // Writes the marker, then the descriptor with flags 0, so the caller's pfd stays open in
          // this process.
          if ((pfd!=null)) {
            _data.writeInt(1);
            pfd.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeString(name);
          _data.writeLong(length);
          boolean _status = mRemote.transact(Stub.TRANSACTION_send_file, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().send_file(euid, pfd, name, length);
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
      @Override public java.lang.String get_guid(long euid) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(euid);
          boolean _status = mRemote.transact(Stub.TRANSACTION_get_guid, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().get_guid(euid);
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String get_sysvars() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // No arguments, so the request holds only the interface token.
          boolean _status = mRemote.transact(Stub.TRANSACTION_get_sysvars, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().get_sysvars();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String admin(java.lang.String cmd) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(cmd);
          // One string goes out and one string comes back, which may be null.
          boolean _status = mRemote.transact(Stub.TRANSACTION_admin, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().admin(cmd);
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int diagnosticsEnabled() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_diagnosticsEnabled, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().diagnosticsEnabled();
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
       * The fallback shared by every proxy in the process, set once through Stub.setDefaultImpl.
       */
      public static com.garrobex.ddt.IDiagnosticService sDefaultImpl;
    }
    /**
     * Codes count up from FIRST_CALL_TRANSACTION in method order. Proxy and onTransact use the
     * same constants, and the process on the other end must agree on every number.
     */
    static final int TRANSACTION_send = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_append = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_append_log = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_open = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_send_file = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_get_guid = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_get_sysvars = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_admin = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_diagnosticsEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    /**
     * Only the first non-null implementation is kept; later calls, and calls with null, return
     * false and change nothing.
     */
    public static boolean setDefaultImpl(com.garrobex.ddt.IDiagnosticService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    /**
     * Null until setDefaultImpl succeeds.
     */
    public static com.garrobex.ddt.IDiagnosticService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * Every call may throw RemoteException when the service's process cannot be reached. In a remote
   * service the Stub's methods run on incoming Binder threads, so implementations may be called
   * concurrently.
   */
  public long send(int source, int id0, int id1, int id2, int id3, java.lang.String creatorId, java.lang.String json) throws android.os.RemoteException;
  public int append(long euid, java.lang.String command) throws android.os.RemoteException;
  public int append_log(long euid, int level, java.lang.String log) throws android.os.RemoteException;
  public android.os.ParcelFileDescriptor open(long euid, java.lang.String name, java.lang.String mimeType) throws android.os.RemoteException;
  public int send_file(long euid, android.os.ParcelFileDescriptor pfd, java.lang.String name, long length) throws android.os.RemoteException;
  public java.lang.String get_guid(long euid) throws android.os.RemoteException;
  public java.lang.String get_sysvars() throws android.os.RemoteException;
  public java.lang.String admin(java.lang.String cmd) throws android.os.RemoteException;
  public int diagnosticsEnabled() throws android.os.RemoteException;
}
