/*
 * Connects a Context to the diagnostics service and turns Event attributes into service calls.
 * bind() first asks DiagnosticServiceManager for the service and falls back to an asynchronous
 * bindService, whose ServiceConnection fills the same service and bound fields. send() needs bound
 * to be true and either appends commands to an existing euid or sends a new event, mapping each
 * failure to a DDTError. isDiagnosticsEnabled() can fetch the service without bind(), and unbind()
 * clears both fields.
 */
package com.garrobex.ddt.uapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrobex.ddt.DiagnosticServiceManager;
import com.garrobex.ddt.IDiagnosticService;

import java.util.ArrayList;

class DiagnosticsAgent extends ContextWrapper {
    private boolean bound = false;
    private IDiagnosticService service = null;
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            Logger.i("apiDDT", "onServiceConnected");
            // Keeps a service already obtained from the manager rather than replacing it with the
            // bound one.
            if (service == null) {
                service = IDiagnosticService.Stub.asInterface(svc);
                bound = true;
                Logger.i("apiDDT", "Diagnostics app service bound");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.i("apiDDT", "onServiceDisconnected");
            // With both fields cleared, send() returns BIND_TO_SERVICE_ERROR until the service
            // reconnects.
            service = null;
            bound = false;
        }
    };

    DiagnosticsAgent(Context base) {
        super(base);
    }

    /**
     * Returns true as soon as bindService is requested; bound stays false until onServiceConnected
     * runs, so a send() made at once can still fail.
     */
    public boolean bind() {
        try {
            service = DiagnosticServiceManager.getDiagnosticService();
        } catch(Exception e) {
            Logger.e("apiDDT", e.toString());
        }
        // A service from the manager needs no connection, so bound is set here directly.
        if(service != null) {
            bound = true;
            return true;
        }
        try {
            bindService(createDiagnosticsIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch(Exception e) {
            Logger.e("apiDDT", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Drops the service. A connection made by bindService is unbound; a service taken from
     * DiagnosticServiceManager has none.
     */
    public void unbind() {
        // unbindService throws IllegalArgumentException for a connection that was never
        // registered, which this catch absorbs.
        try {
            unbindService(serviceConnection);
        } catch(RuntimeException e) {
            Logger.i("apiDDT", "Could not unbind, likely never bound");
        }
        service = null;
        bound = false;
    }

    public DDTError send(Event event) {
        if(event == null) {
            Logger.e("apiDDT", "Event is null");
            return DDTError.EVENT_DATA_ERROR;
        }

        // Tests bound rather than service, since isDiagnosticsEnabled() can set service without
        // setting bound.
        if(!bound) {
            Logger.e("apiDDT", "Diagnostics service is not bound");
            return DDTError.BIND_TO_SERVICE_ERROR;
        }

        String command = null;
        Object object = event.getAttribute(DiagnosticsConstants.COMMAND);
        if(object != null) {
            try {
                command = (String) object;
            } catch(ClassCastException e) {
                Logger.e("apiDDT", e.toString());
                return DDTError.EVENT_DATA_ERROR;
            }
        }

        // An euid marks the event as an attachment to an earlier event: it needs a command and
        // skips the details path.
        object = event.getAttribute(DiagnosticsConstants.EUID);
        if(object != null) {
            long euid;
            try {
                // Only a boxed Long passes this cast; an Integer attribute throws
                // ClassCastException and yields EVENT_DATA_ERROR.
                euid = (long) object;
            } catch(ClassCastException e) {
                Logger.e("apiDDT", e.toString());
                return DDTError.EVENT_DATA_ERROR;
            }
            if(command == null ) {
                Logger.e("apiDDT", "Missing command for append data");
                return DDTError.EVENT_DATA_ERROR;
            }
            int length;
            try {
                length = service.append(euid, command);
            } catch (RemoteException e) {
              Logger.e("apiDDT", e.toString());
              return DDTError.SEND_REMOTE_EXCEPTION_ERROR;
            } catch (SecurityException e) {
              Logger.e("apiDDT", e.toString());
              return DDTError.SEND_SECURITY_EXCEPTION_ERROR;
            } catch (Exception e) {
              Logger.e("apiDDT", e.toString());
              return DDTError.SEND_EVENT_ERROR;
            }
            // The service reports a failed append as -1.
            if(length == -1) {
              Logger.e("apiDDT", "Failed to append diagnostics event");
              return DDTError.SEND_EVENT_ERROR;
            }
            return DDTError.NO_ERROR;
        }

        int data1 = 0, data2 = 0, data3 = 0, data4 = 0;
        object = event.getAttribute(DiagnosticsConstants.DETAILS);
        if(object != null) {
            ArrayList<Integer> list;
            try {
                // The cast checks only the ArrayList type, not its element type.
                list = (ArrayList<Integer>) object;
            } catch(ClassCastException e) {
                Logger.e("apiDDT", "Unsupported list format, use ArrayList<Integer>");
                return DDTError.EVENT_DATA_ERROR;
            }
            // A list of fewer than four values leaves the rest 0.
            if(!list.isEmpty()) {
                data1 = list.get(0);
                // Values past the fourth are ignored; for example [5, 7, 1, 2, 9] sends 5, 7, 1,
                // 2.
                data2 = list.size() > 1 ? list.get(1) : 0;
                data3 = list.size() > 2 ? list.get(2) : 0;
                data4 = list.size() > 3 ? list.get(3) : 0;

            }
        }
        long euid;
        try {
            // The caller's package name travels with the type id and four values; the returned
            // euid identifies the event for later attachments.
            euid = service.send(event.getEventTypeId(), data1, data2, data3, data4,
                                getApplicationInfo().packageName, command);
        } catch(RemoteException e) {
            Logger.e("apiDDT", e.toString());
            return DDTError.SEND_REMOTE_EXCEPTION_ERROR;
        } catch(SecurityException e) {
            Logger.e("apiDDT", e.toString());
            return DDTError.SEND_SECURITY_EXCEPTION_ERROR;
        } catch(Exception e) {
            Logger.e("apiDDT", e.toString());
            return DDTError.SEND_EVENT_ERROR;
        }
        // An euid of 0 means the service created no event.
        if(euid == 0) {
            Logger.e("apiDDT", "Failed to send diagnostics event");
            return DDTError.SEND_EVENT_ERROR;
        }
        // The new euid is passed back as a decimal string in the result's description.
        DDTError pass = DDTError.NO_ERROR;
        pass.setDescription(Long.toString(euid));
        return pass;
    }

    private Intent createDiagnosticsIntent() {
        Intent i = new Intent();
        i.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.ddt.diagnostics.DiagnosticsService"));
        // Lets the intent match the service's package even while that package is in the stopped
        // state.
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return i;
    }

    /**
     * Returns the service's value, or -1 when fetching the service or the call throws, including a
     * null service from the manager.
     */
    public int isDiagnosticsEnabled() {
        try {
            if(service == null) {
                service = DiagnosticServiceManager.getDiagnosticService();
            }
            return service.diagnosticsEnabled();
        } catch (Exception e) {
            Logger.e("apiDDT", e.toString());
            return -1;
        }
    }
}
