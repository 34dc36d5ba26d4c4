package com.garrobex.passwordkeeper.formfill;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.inputmethod.EditorInfo;

import com.garrobex.formfill.IPasswordKeeperCallback;
import com.garrobex.formfill.IPasswordKeeperService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside password keeper app's form-fill service, which the keyboard's password
 * bar binds to. It keeps a vault that starts locked, unlocks and locks on request, records the
 * credentials the keyboard saves, and tells the registered callback its state and the label of the
 * current record. It is registered with Robolectric by a test, never by the app.
 */
public class ImeService extends Service {

    private final List<String> records = new ArrayList<>();
    private IPasswordKeeperCallback callback;
    private boolean locked = true;
    private boolean recording;

    private final IPasswordKeeperService.IPasswordKeeperServiceStub binder =
            new IPasswordKeeperService.IPasswordKeeperServiceStub() {
        @Override
        public void performPrimaryAction() throws RemoteException {
            // Locked: the primary action unlocks; unlocked: it fills the current record, which
            // leaves the vault as it is.
            if (locked) {
                unlockService();
            } else {
                report();
            }
        }

        @Override
        public void performRecord() throws RemoteException {
            recording = !locked;
            report();
        }

        @Override
        public void lockService() throws RemoteException {
            locked = true;
            recording = false;
            report();
        }

        @Override
        public void unlockService() throws RemoteException {
            locked = false;
            report();
        }

        @Override
        public void addCredentials(String[] ids, EditorInfo[] editors) throws RemoteException {
            String app = editors != null && editors.length > 0 && editors[0] != null ? editors[0].packageName : null;
            records.add(app != null ? app : "record " + (records.size() + 1));
            recording = false;
            report();
        }

        @Override
        public boolean isPackageAllowed(String packageName) {
            return packageName != null && !packageName.equals(getPackageName());
        }

        @Override
        public void notifyUiShown() {
        }

        @Override
        public void notifyUiHidden() {
        }

        @Override
        public void registerCallback(IPasswordKeeperCallback cb) throws RemoteException {
            callback = cb;
            if (cb != null) {
                cb.onFormFillChanged(true);
                report();
            }
        }
    };

    private void report() throws RemoteException {
        if (callback == null) {
            return;
        }
        String label = records.isEmpty() ? null : records.get(records.size() - 1);
        String state = locked ? "STATE_LOCKED" : (recording || records.isEmpty() ? "STATE_RECORD" : "STATE_SELECT");
        callback.onStateUpdated(state, label);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
