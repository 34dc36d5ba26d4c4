/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.garrobex.ddt;
/** The infrastructure app's telemetry service. */
public interface ITelemetryService extends android.os.IInterface
{
  /** Default implementation for ITelemetryService. */
  public static class Default implements com.garrobex.ddt.ITelemetryService
  {
    /** Returns -2 (no consent), -3 (managed profile denied), -4 (quota reached), else success. */
    @Override public long sendEvent(android.os.Bundle event) throws android.os.RemoteException
    {
      // Returns 0L without sending anything. Callers receive this only when it is installed with
      // setDefaultImpl and the remote does not handle sendEvent.
      return 0L;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.garrobex.ddt.ITelemetryService
  {
    /**
     * Proxy.sendEvent writes this as the interface token, and onTransact checks it with
     * enforceInterface, so both sides must agree on it.
     */
    private static final java.lang.String DESCRIPTOR = "com.garrobex.ddt.ITelemetryService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.garrobex.ddt.ITelemetryService interface,
     * generating a proxy if needed.
     */
    public static com.garrobex.ddt.ITelemetryService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A binder in this process yields the Stub itself, so sendEvent runs as a direct call;
      // otherwise a new Proxy wraps the binder.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.garrobex.ddt.ITelemetryService))) {
        return ((com.garrobex.ddt.ITelemetryService)iin);
      }
      return new com.garrobex.ddt.ITelemetryService.Stub.Proxy(obj);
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
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_sendEvent:
        {
          data.enforceInterface(descriptor);
          android.os.Bundle _arg0;
          // An int of 0 marks a null Bundle; any other value means a Bundle follows, exactly as
          // Proxy.sendEvent writes it.
          if ((0!=data.readInt())) {
            _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          long _result = this.sendEvent(_arg0);
          reply.writeNoException();
          // The long result follows the no-exception marker, and Proxy.sendEvent reads it back
          // after readException.
          reply.writeLong(_result);
          return true;
        }
        default:
        {
          // Codes other than the descriptor query and sendEvent go to Binder, which returns false
          // for those it does not know.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.garrobex.ddt.ITelemetryService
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
      /** Returns -2 (no consent), -3 (managed profile denied), -4 (quota reached), else success. */
      @Override public long sendEvent(android.os.Bundle event) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes 1 and then the bundle, or just 0 for null, so the Stub can tell the two cases
          // apart.
          if ((event!=null)) {
            _data.writeInt(1);
            event.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // Blocks until the reply arrives. A false _status means the remote does not handle this
          // code.
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendEvent, _data, _reply, 0);
          // The default is used only when the remote rejected the code and one is installed. The
          // finally block still recycles both parcels on that path.
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().sendEvent(event);
          }
          // Rethrows any exception the service wrote into the reply, before the result is read.
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * One static slot for all proxies, filled at most once by setDefaultImpl.
       */
      public static com.garrobex.ddt.ITelemetryService sDefaultImpl;
    }
    /**
     * FIRST_CALL_TRANSACTION is 1, so sendEvent travels as code 1 and the service must use the
     * same number.
     */
    static final int TRANSACTION_sendEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(com.garrobex.ddt.ITelemetryService impl) {
      // Only the first non-null impl is kept; later calls, or calls with null, return false.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.garrobex.ddt.ITelemetryService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /** Returns -2 (no consent), -3 (managed profile denied), -4 (quota reached), else success. */
  public long sendEvent(android.os.Bundle event) throws android.os.RemoteException;
}
