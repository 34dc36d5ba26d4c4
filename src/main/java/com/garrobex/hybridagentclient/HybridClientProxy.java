/*
 * Binds to the agent's client service in com.garrobex.infrastructure and forwards intent, activity
 * and component calls over the IHybridAgentService binder. The binding is asynchronous:
 * hybridService stays null until ProxyServiceConnection.onServiceConnected sets it and tells the
 * listener, so calls should wait for onConnected. The forwarding methods that reach the agent
 * catch RemoteException, print it, and return null, false or nothing. Activity results come back
 * through an ActivityResultBinder carried inside the launch intent.
 */
package com.garrobex.hybridagentclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.hybridagent.IHybridAgentService;

/*
 * This class can be used to interact with the Hybrid Agent.
 * Using it will cause cross-profile operations to occur.
 */
public class HybridClientProxy {

    /**
     * The application context is kept so the binding is not tied to the lifetime of the calling
     * component.
     */
    private Context context;
    private ConnectionListener listener;
    private IHybridAgentService hybridService;
    /**
     * Kept so disconnect can unbind the same connection that was bound.
     */
    private ProxyServiceConnection serviceConnection;

    /*
     * @param context - The current context
     *
     * @param listener - The callback events will be reported to
     *
     * @throws RemoteException if the agent isn't present
     */
    public HybridClientProxy(final Context context, final ConnectionListener listener) throws RemoteException {
        this.context = context.getApplicationContext();
        this.listener = listener;

        Intent intent = new Intent("com.garrobex.hybridagent.client.service");

        // Set service package for safety.
        intent.setPackage("com.garrobex.infrastructure");


        // Bind to Hybrid Agent
        serviceConnection = new ProxyServiceConnection();
        try {
            // If bindService returns false, the caller gets a RemoteException. An
            // IllegalArgumentException is only printed, and the object is left unbound.
            if (!this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                Log.i("HybridClientProxy", "Failed to connect to service.");
                throw new RemoteException("Failed to connect to Hybrid Service.");
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /*
     * Disconnects from the Hybrid Agent.
     */
    public void disconnect() {
        // unbindService does not trigger onServiceDisconnected, so the listener is not told and
        // hybridService keeps its last value.
        context.unbindService(serviceConnection);
    }

    /*
     * Calls the Agent's sendIntent method
     */
    public void sendIntent(Intent intent, int profileUid, int uid) {
        try {
            hybridService.sendIntent(intent, profileUid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /*
     * Calls the Agent's dispatchIntent method
     */
    public void dispatchIntent(Intent intent, int profileUid, int uid) {
        try {
            hybridService.dispatchIntent(intent, profileUid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /*
     * Calls the Agent's sendIntentTo method
     */
    public void sendIntentTo(Intent intent, int profileUid, int uid, String packageName) {
        try {
            hybridService.sendIntentTo(intent, profileUid, uid, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /*
     * Calls Agent's startRemoteActivity method while setting profileUid
     * to the other profile
     */
    public void startRemoteActivityForResult(ActivityResultListener listener, Intent intent, int requestCode,
                                             Bundle options, int uid) {
        startRemoteActivity(listener, intent, requestCode, options, ProfileUris.getOtherProfileId(context), uid);
    }

    /*
     * Calls Agent's startRemoteActivity method
     */
    public void startRemoteActivity(final ActivityResultListener listener, Intent intent, int requestCode,
                                    Bundle options, int profileUid, int uid) {
        // Intent has no putExtra that takes a binder, so the callback binder rides in a one-entry
        // Bundle. The caller's intent is changed in place with these extras.
        Bundle temp = new Bundle(1);

        ActivityResultBinder binder = new ActivityResultBinder(listener);
        temp.putBinder("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder", binder);

        intent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder", temp);
        intent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.requestCode", requestCode);
        if (options != null) {
            intent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.options", options);
        }

        try {
            hybridService.startRemoteActivity(intent, profileUid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /*
     * Calls Agent's requestRemoteActivity method
     */
    public RemoteActivityHandle requestRemoteActivity(Intent startIntent, int profileUid, int uid) {
        // The fresh Binder goes to the agent and is kept in the returned handle together with the
        // agent's binder.
        Binder mServiceLinker = new Binder();

        try {
            IBinder result = hybridService.requestRemoteActivity(startIntent, profileUid, mServiceLinker, uid);
            // A null binder from the agent means no handle, and null is returned.
            if (null == result) {
                return null;
            }

            return new RemoteActivityHandle(result, mServiceLinker);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * Calls Agent's releaseRemoteActivity method
     */
    public void releaseRemoteActivity(RemoteActivityHandle handle, int uid) {
        if (handle != null) {
            try {
                // The release is keyed by the uid and pid that the handle reports.
                hybridService.releaseRemoteActivity(handle.getUid(), handle.getPid(), uid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * @deprecated - Use resolveComponentName
     */
    @Deprecated
    public ComponentName resolveComponent(Intent intent, int profileUid, int uid) {
        try {
            return hybridService.resolveComponent(intent, profileUid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * Returns the Component name that would handle the passed intent if it was sent to that profile.
     */
    public ComponentName resolveComponentName(Intent intent, int profileUid, int uid) {
        try {
            return hybridService.resolveComponentName(intent, profileUid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * @return - True if the component would handle the given profile, false
     * otherwise.
     */
    public boolean canHandle(Intent intent, int profileUid, int uid) {
        try {
            return hybridService.canHandle(intent, profileUid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * @return - True if the intent is supported, false otherwise.
     */
    public boolean checkIntent(Intent intent, int profileUid, int uid) {
        // Always reports the intent as unsupported.
        return false;
    }

    /**
     * Runs in this process, so getPid and getUid report the client's own ids. onActivityResult
     * arrives on a binder thread and is passed straight to the listener.
     */
    private class ActivityResultBinder extends IHybridOnActivityResultCallback.Stub {
        private final ActivityResultListener callback;

        private ActivityResultBinder(ActivityResultListener callback) {
            this.callback = callback;
        }

        @Override
        public int getPid() {
            return android.os.Process.myPid();
        }

        @Override
        public int getUid() {
            return android.os.Process.myUid();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            callback.onActivityResult(requestCode, resultCode, data);
        }

    }

    private class ProxyServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // hybridService is set before onConnected so the listener can make calls right away.
            hybridService = IHybridAgentService.Stub.asInterface(service);
            listener.onConnected();
        }

        public void onServiceDisconnected(ComponentName name) {
            // hybridService is left as it is; with BIND_AUTO_CREATE the platform may later call
            // onServiceConnected again.
            Log.e("HybridClientProxy", "Hybrid Agent is dead.");
            listener.onDisconnected();
        }
    }
}
