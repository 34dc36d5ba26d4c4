package com.garrobex.ddt;

import android.content.Context;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.garrobex.util.DdtAccess;

import java.util.List;

/**
 * Implements {@link IDiagnosticService} interface and provides helper static methods that check binding to DiagnosticService and make request to the service.<br>
 */
@SuppressWarnings("nls")
public class DiagnosticServiceManager implements IDiagnosticService {
    
    private static final String TAG = DiagnosticServiceManager.class.getName();

    /**
     * Name of diagnostic service
     */
    public static final String DIAGNOSTIC_SERVICE = "diagnostics";

    /**
     * Static and shared by all instances; the last value written wins.
     */
    private static String creatorId;

    /**
     * A static cache. Once it is non-null it is reused by every later call, and nothing in this
     * class resets it.
     */
    private static IDiagnosticService service;


    /**
     * Holds the application context, so no Activity is kept. Only the Context constructor sets it,
     * and sendEvent reads it for the creator id.
     */
    private static Context context;

    /**
     * IBinder of internal {@link IDiagnosticService} object is used to access internal object from another process.
     */
    @Override
    public IBinder asBinder() {
        return isBound() ? service.asBinder() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long send(int source, int id0, int id1, int id2, int id3, String creatorId, String json) throws RemoteException {
        // Each instance call checks binding first, so a missing service surfaces as
        // RemoteException rather than NullPointerException.
        ensureBound();
        return service.send(source, id0, id1, id2, id3, creatorId, json);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int append(long euid, String command) throws RemoteException {
        ensureBound();
        return service.append(euid, command);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int append_log(long euid, int level, String log) throws RemoteException {
        ensureBound();
        return service.append_log(euid, level, log);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParcelFileDescriptor open(long euid, String name, String mimeType) throws RemoteException {
        ensureBound();
        return service.open(euid, name, mimeType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int send_file(long euid, ParcelFileDescriptor pfd, String name, long length) throws RemoteException {
        ensureBound();
        // pfd must not be null, because its fd is read for this log before the call.
        Log.d(TAG, "send_file() pfd.fd= " + pfd.getFd());
        return service.send_file(euid, pfd, name, length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get_guid(long euid) throws RemoteException {
        ensureBound();
        return service.get_guid(euid);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get_sysvars() throws RemoteException {
        ensureBound();
        return service.get_sysvars();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String admin(String json) throws RemoteException {
        ensureBound();
        return service.admin(json);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int diagnosticsEnabled() {
        // This is decided locally, without calling the service.
        return (DdtAccess.isSpecialBuild() || !DdtAccess.isDdtPermitted(0)) ? 1 : 0;
    }

    /**
     * Binds but leaves the static context untouched, so sendEvent uses any creator id already set,
     * or the package name.
     */
    @Deprecated
    public DiagnosticServiceManager() {
        getDiagnosticService();
    }

    /**
     * Attempts to bind to the DiagnosticService.
     * 
     * @param context
     *            the context to bind to diagnostic service.
     */
    public DiagnosticServiceManager(Context context) {
        getDiagnosticService();
        // context must not be null. Each new instance overwrites the shared static context.
        DiagnosticServiceManager.context = context.getApplicationContext();
    }
    
    
    /**
     * Helper constructor. Assigns the given creatorId to be used for future requests.
     * @param creatorId the creatorId to be used for future requests.
     */
    protected DiagnosticServiceManager(String creatorId) {
        // No lookup happens here; binding happens on the first call that needs the service.
        DiagnosticServiceManager.setCreatorId(creatorId);
    }

    /**
     * Helper method. Assigns the given creatorId to be used for future requests.
     * @param creatorId the creatorId to be used for future requests.
     */
    protected static void setCreatorId(String creatorId) {
        DiagnosticServiceManager.creatorId = creatorId;
    }

    private static void ensureBound() throws RemoteException {
        service = getDiagnosticService();
        if (service ==null) {
            throw new RemoteException("Unable to bind to diagnostic service");
        }
    }

    /**
     * Gets the diagnostic service from the service manager and caches it in this object.
     * 
     * @return IDiagnosticService, null if failed getting the service
     */
    public static IDiagnosticService getDiagnosticService() {

        if (service == null) {

            // When the service is not registered, the lookup returns null and asInterface gives
            // null. The cache then stays empty and the next call retries.
            service = Stub.asInterface(ServiceManager.getService(DIAGNOSTIC_SERVICE));

        }
        return service;
    }

    /**
     * Send an event to the diagnostic service.
     * 
     *         On success, the returning value is the new euid.
     * @param source
     *            the event source.
     * @param levelIDs
     *            the list of four level IDs. In case of null or empty list zeros will be used.
     * @param genericDataJSON
     *            the JSON to be stored.
     * @return euid on success, 0 if the service is not bound, -1 on failure
     */
    public static long sendEvent(int source, List<Integer> levelIDs, String genericDataJSON) {
        // A non-empty levelIDs must hold at least four non-null entries, and only the first four
        // are used. Exceptions other than RemoteException and SecurityException propagate.
        Log.d(TAG,"sendEvent()");
        IDiagnosticService service = getDiagnosticService();
        if (service == null) {
            Log.e(TAG, "Diagnostic service is not bound");
            return 0;
        }
        int levelId0 = 0;
        int levelId1 = 0;
        int levelId2 = 0;
        int levelId3 = 0;

        try {
            if (levelIDs != null && !levelIDs.isEmpty()) {
                levelId0 = levelIDs.get(0);
                levelId1 = levelIDs.get(1);
                levelId2 = levelIDs.get(2);
                levelId3 = levelIDs.get(3);
            }
            
            // prefer the package name of the context, fall back to this package name
            if (context != null) {
                // On every call, the context's package overrides any creator id set earlier
                // through setCreatorId.
                DiagnosticServiceManager.setCreatorId(context.getApplicationInfo().packageName);
            }

            if (creatorId == null) {
                DiagnosticServiceManager.setCreatorId(DiagnosticServiceManager.class.getPackage().getName());
            }

            return service.send(source, levelId0, levelId1, levelId2, levelId3, DiagnosticServiceManager.creatorId, genericDataJSON);
        } catch (RemoteException e) {
            Log.wtf(TAG, "Unable to send: " + e.getMessage());
            if (e.getCause() != null) {
                Log.wtf(TAG, e.getCause());
            }
        } catch (SecurityException e) {
            Log.wtf(TAG, "Unable to send: " + e.getMessage());
            if (e.getCause() != null) {
                Log.wtf(TAG, e.getCause());
            }
        }

        return -1;
    }

    

    /**
     * Append data to the event.
     *
     * @param guid
     *            the guid to append data to.
     * @param command
     *            the command that will be appended to the guid
     */
    public static void appendData(long guid, String command) {
        Log.d(TAG,"appendData()");
        IDiagnosticService service = getDiagnosticService();
        if (service == null) {
            Log.e(TAG, "Diagnostic service is not bound");
            return;
        }

        // guid 0 is rejected, which is the value sendEvent returns when the service is missing.
        if (guid == 0 || command == null || command.isEmpty()) {
            Log.e(TAG, "Invalid euid or command");
            return;
        }

        try {
            service.append(guid, command);
        } catch (RemoteException e) {
            Log.wtf(TAG, "Failed to append data: " + e.getMessage());
        } catch (SecurityException e) {
            Log.wtf(TAG, "Failed to append data: " + e.getMessage());
        }
    }

    /**
     * Appends log line to the event.
     *
     * @param guid
     *            the guid to append log to
     * @param severity
     *            the severity.
     * @param log
     *            the log.
     */
    public static void appendLog(long guid, int severity, String log) {
        Log.d(TAG,"appendLog()");
        IDiagnosticService service = getDiagnosticService();
        if (service == null) {
            Log.e(TAG, "Diagnostic service is not bound");
            return;
        }

        // Here only the guid is checked. log is passed on as is, even when null or empty.
        if (guid == 0) {
            Log.e(TAG, "Invalid euid");
            return;
        }
        try {
            service.append_log(guid, severity, log);
        } catch (RemoteException e) {
            Log.wtf(TAG, "Failed to append log: " + e.getMessage());
        } catch (SecurityException e) {
            Log.wtf(TAG, "Failed to append log: " + e.getMessage());
        }
    }

    

    /**
     * Check if Diagnostic service is bound.
     * @return true, if DS is bound to an application.
     */
    public static boolean isBound() {
        // This only checks the cache and never performs a lookup.
        return service != null;
    }

}
