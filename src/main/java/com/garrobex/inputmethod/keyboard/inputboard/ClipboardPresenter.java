/*
 * Shows and hides the clipboard panel of the input board and keeps its ClipboardView, the
 * ClipboardDataStore and the host's visibility listener in step. attachView binds the view found
 * in the input view to the store. release undoes that and unregisters the profile observer that
 * the constructor registered under profileKey. When profile communication is reported enabled and
 * a work profile does not allow cross-profile copy and paste, it starts ClipboardWorkSender in
 * that profile with a Messenger, and clips sent back to the handler are added to the store.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import com.garrobex.inputmethod.clipboard.ClipboardDataStore;
import com.garrobex.inputmethod.core.BlackBerryIME;
import com.garrobex.inputmethod.core.enterprise.FileShareHelper;
import com.garrobex.inputmethod.core.settings2.EnterpriseState;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.telemetry.CounterKeys;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;
import com.garrobex.profile.Profile;
import com.garrobex.profile.ProfileListener;
import com.garrobex.profile.ProfileManager;

/**
 * Presenter that manages displaying/hiding of Clipboard feature in Input Board.
 */
public class ClipboardPresenter implements ClipboardView.Listener, InputBoardItem, ProfileListener {

    private static final String TAG = "c";
    /**
     * Key for the profile observer: the package name followed by TAG, e.g.
     * "com.garrobex.inputmethod.keyboard.inputboard" + "c". release unregisters the same key.
     */
    private static final String profileKey = ClipboardPresenter.class.getPackage().getName() + TAG;
    /**
     * Telemetry taken from the ime, used to count show and hide events.
     */
    private final KeyboardTelemetry metrics;
    private ClipboardDataStore clipboardStore;
    private ClipboardView clipboardView;
    private ClipboardVisibilityListener listener;

    private BlackBerryIME ime;
    /**
     * Remembered so that a view attached later gets the same managed flag.
     */
    private boolean managed;

    /**
     * Runs on the main thread. A message is used only if its bundle holds a non-null ClipData
     * under "clipdata", which is then added to the store; messages with no bundle or no clip are
     * dropped.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (clipboardStore == null) {
                return;
            }

            Bundle b = msg.getData();

            if (b == null) {
                return;
            }

            ClipData clip = b.getParcelable("clipdata");

            if (clip == null) {
                return;
            }

            clipboardStore.addClip(clip);
        }
    };

    public interface ClipboardVisibilityListener {
        void showClipboard();

        void hideClipboard();
    }

    /**
     * Registers this presenter as a profile observer right away; release unregisters it with the
     * same key.
     */
    public ClipboardPresenter(BlackBerryIME ime, ClipboardVisibilityListener listener) {
        this.listener = listener;
        this.ime = ime;
        this.metrics = this.ime.getTelemetry();
        clipboardStore = new ClipboardDataStore(ime);

        managed = false;
        ProfileManager.registerCommunicationObserver(profileKey, this, null);
    }

    /**
     * Passes the flag to the attached view, if there is one, and always to the store.
     */
    public void setManaged(boolean managed) {
        this.managed = managed;

        if (clipboardView != null) {
            clipboardView.setManaged(managed);
        }

        clipboardStore.setManaged(managed);
    }

    /**
     * Helper method to attach view.
     *
     * @param inputView Input View.
     */
    public void attachView(View inputView) {
        // The previous view is detached and unhooked first so it stops calling back into this
        // presenter.
        if (clipboardView != null) {
            clipboardView.detach();
            clipboardView.setListener(null);
        }

        // If the new input view lacks the clipboard view, clipboardView ends up null, and showing
        // or hiding does nothing.
        clipboardView = (ClipboardView) inputView
                .findViewById(R.id.inputboard_clipboard_view);

        if (clipboardView != null) {
            clipboardView.setListener(this);
            clipboardView.attach(clipboardStore, ime, managed);
        }
    }

    public void dismiss() {
        hideClipboard();
    }

    /**
     * Detaches the view, releases the store and drops listener and ime, then removes the profile
     * observer registered in the constructor.
     */
    public void release() {
        if (isAttached()) {
            clipboardView.detach();
            clipboardView.setListener(null);
            clipboardView = null;
        }

        if (hasStore()) {
            clipboardStore.release();
        }

        listener = null;
        ime = null;

        ProfileManager.unregisterCommunicationObserver(profileKey);
    }

    private boolean hasStore() {
        return clipboardStore != null;
    }

    public boolean isAttached() {
        return clipboardView != null;
    }

    public boolean isShowing() {
        // Also counts as showing while a show is still in progress, through isOpening.
        return isAttached() && (clipboardView.isClipboardVisible() || clipboardView.isOpening());
    }

    public void showClipboard() {
        if (!isAttached()) {
            return;
        }

        if (!clipboardView.isClipboardVisible()) {
            Logger2.debug(TAG, "Showing Clipboard");
            // The opening flag is held across the listener call and show, so isShowing reports
            // true while the host reacts.
            clipboardView.setOpening(true);
            listener.showClipboard();
            clipboardView.show();
            clipboardView.setOpening(false);
            metrics.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_CLIPBOARD_MODE_INVOKED_COUNT);
            Context c = clipboardView.getContext();

        }
    }

    public void hideClipboard() {
        if (!isAttached()) {
            return;
        }

        if (clipboardView.isClipboardVisible()) {
            Logger2.debug(TAG, "Hiding Clipboard");
            clipboardView.hide();
            listener.hideClipboard();

            metrics.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_CLIPBOARD_MODE_HIDDEN_COUNT);
        }
    }

    @Override
    public void onPasted() {
        ime.getInputBoardController().dismissBar();
    }

    /**
     * Returns Clipboard view height.
     *
     * @return Clipboard view height.
     */
    public int getViewHeight() {
        return isAttached() ? clipboardView.getViewHeight() : 0;
    }

    @Override
    public void hide() {
        hideClipboard();
    }

    @Override
    public int getKeyCode() {
        // Fixed key code reported for this input board item.
        return -25;
    }

    @Override
    public void show() {
        showClipboard();
    }

    @Override
    public boolean isShown() {
        return isShowing();
    }

    @Override
    public boolean isActive() {
        // Active only when an EnterpriseState instance exists and is enabled; with no instance it
        // returns false.
        EnterpriseState state = EnterpriseState.getInstance();

        if (state != null) {
            return state.isEnabled();
        }

        return false;
    }

    @Override
    public void refresh() {
        if (isShowing()) {
            clipboardView.requestLayout();
        }
    }

    /**
     * Does nothing without a work profile. Otherwise it starts ClipboardWorkSender as a foreground
     * service in that profile, passing a Messenger that wraps handler so clips can be sent back.
     */
    private void kickWorkSender(Context context) {
        Profile profile = FileShareHelper.getWorkProfile(context);

        if (profile != null) {
            Intent intent = new Intent()
                                    .setClass(context, ClipboardWorkSender.class)
                                    .putExtra("messenger", new Messenger(handler));

            Logger2.info(TAG, "Kicking ClipboardWorkSender");
            ProfileManager.startProfileForegroundService(context, profile, intent);
        }
    }

    @Override
    public void onProfileStatusChanged(int event, Object message) {
        // Event 1 may start the work sender, event 2 only logs, and any other event is ignored.
        switch (event) {
            case 1:

                Logger2.info(TAG, "HA communication enabled");

                if (FileShareHelper.hasWorkProfile(ime)
                            && FileShareHelper.isWorkProfileEnabled(ime)
                            && !FileShareHelper.isCrossProfileCopyPasteAllowed(ime)) {
                    kickWorkSender(ime);
                }
                break;
            case 2:
                Logger2.info(TAG, "HA communication disabled");
        }
    }
}
