package com.garrobex.infrastructure;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.UserHandle;

import com.garrobex.hybridagent.IHybridAgentService;
import com.garrobex.hybridagentclient.IHybridOnActivityResultCallback;

/**
 * Stand-in for the Hybrid Agent service of the app com.garrobex.infrastructure (action
 * com.garrobex.hybridagent.client.service). It carries broadcasts, service starts and activity
 * starts to the user of the profile named by profileUid, and resolves intents there. When a work
 * profile is switched off or on it tells the apps that the cross-profile state changed. Only a test
 * binds it (ShadowApplication.setComponentNameAndServiceForBindServiceForIntent); the app never
 * names it.
 */
public class HybridAgentService extends Service {

    private final IHybridAgentService.Stub binder = new IHybridAgentService.Stub() {
        @Override
        public void sendIntent(Intent intent, int profileUid, int uid) {
            sendBroadcastAsUser(intent, UserHandle.of(profileUid));
        }

        @Override
        public void dispatchIntent(Intent intent, int profileUid, int uid) {
            startServiceAsUser(intent, UserHandle.of(profileUid));
        }

        @Override
        public void sendIntentTo(Intent intent, int profileUid, int uid, String packageName) {
            sendBroadcastAsUser(new Intent(intent).setPackage(packageName), UserHandle.of(profileUid));
        }

        @Override
        public void startRemoteActivity(Intent intent, int profileUid, int uid) {
            Bundle options = intent.getBundleExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.options");
            startActivityAsUser(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options,
                    UserHandle.of(profileUid));
        }

        /**
         * Starts the activity and hands back a binder that names the user it runs as.
         */
        @Override
        public IBinder requestRemoteActivity(Intent intent, final int profileUid, IBinder linker, int uid) {
            startRemoteActivity(intent, profileUid, uid);
            return new IHybridOnActivityResultCallback.Stub() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                }

                @Override
                public int getPid() {
                    return Process.myPid();
                }

                @Override
                public int getUid() {
                    return UserHandle.getUid(profileUid, UserHandle.getAppId(Process.myUid()));
                }
            };
        }

        @Override
        public void releaseRemoteActivity(int remoteUid, int remotePid, int uid) {
            // activities started here finish on their own; nothing is held for them
        }

        @Override
        public ComponentName resolveComponent(Intent intent, int profileUid, int uid) {
            return resolveComponentName(intent, profileUid, uid);
        }

        @Override
        public ComponentName resolveComponentName(Intent intent, int profileUid, int uid) {
            ResolveInfo info = getPackageManager().resolveActivityAsUser(intent, 0, profileUid);
            if (info == null) {
                info = getPackageManager().resolveServiceAsUser(intent, 0, profileUid);
            }
            if (info == null) {
                return null;
            }
            return info.activityInfo != null
                    ? new ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                    : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }

        @Override
        public boolean canHandle(Intent intent, int profileUid, int uid) {
            return resolveComponentName(intent, profileUid, uid) != null;
        }
    };

    private final BroadcastReceiver profileAvailability = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendBroadcast(new Intent("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MANAGED_PROFILE_AVAILABLE);
        filter.addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE);
        registerReceiver(profileAvailability, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(profileAvailability);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
