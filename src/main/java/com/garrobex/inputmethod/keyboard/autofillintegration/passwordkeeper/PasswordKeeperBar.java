/*
 * Shows a form-fill bar in place of the suggestion row and drives it from a remote form-fill
 * service bound over AIDL. A single instance lives for the process: attach() must run first,
 * because it creates the handler, registers the package receiver and resolves the service, and
 * most later entry points return early while the handler is null. onInputStarted() either asks the
 * bound service whether the editor's package is allowed or starts a bind that is throttled to once
 * a minute; the connection checks the signer, registers this object as callback and applies
 * visibility. Service callbacks and key events update the shared state, label and visibility
 * fields through handler posts, and onInputFinished() schedules an unbind one minute later.
 */
package com.garrobex.inputmethod.keyboard.autofillintegration.passwordkeeper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.garrobex.formfill.IPasswordKeeperCallback;
import com.garrobex.formfill.IPasswordKeeperService;
import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.core.utils.InputTypeUtils;
import com.garrobex.inputmethod.core.utils.LocaleUtils;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.telemetry.CounterKeys;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardBuilderHost;
import com.garrobex.inputmethod.keyboard.KeyboardTheme;
import com.garrobex.inputmethod.keyboard.SimplifiedKeyboardView;
import com.garrobex.inputmethod.keyboard.autofillintegration.AutoFillIntegrator;
import com.garrobex.inputmethod.keyboard.autofillintegration.AutoFillIntegrator.AutoFillLabelProvider;
import com.garrobex.inputmethod.keyboard.autofillintegration.AutoFillIntegrator.AutoFillSessionListener;
import com.garrobex.inputmethod.keyboard.autofillintegration.AutoFillIntegrator.AutoFillState;
import com.garrobex.inputmethod.keyboard.autofillintegration.BarView;
import com.garrobex.inputmethod.keyboard.inputboard.InputBoardItem;
import com.garrobex.keyboard.R;

import java.util.List;
import java.util.Locale;

/**
 * PasswordKeeperBar takes the place of the suggestion row when filling.
 * <p/>
 * The single instance is obtained with getInstance(). It connects to PasswordKeeper's ImeService,
 * which is queried to decide if the current text field has been configured as a form fillable field.
 * <p/>
 * If the field is form fillable, then PasswordKeeperBar will replace the suggestion row.
 * <p/>
 * There is also a status label in the bar which displays the name of the current credentials, and
 * a button which can be used to save typed credentials.
 * <p/>
 * The service reports its state (STATE_LOCKED, STATE_RECORD, etc.) with onStateUpdated(); the
 * current state can be retrieved with getState() as an {@link AutoFillState}.
 */
public final class PasswordKeeperBar extends IPasswordKeeperCallback.Stub implements
        SimplifiedKeyboardView.OnKeyEventListener, BarView.VisibilityListener, InputBoardItem {
    private static final String TAG = "AutoFillBar";

    /**
     * The PasswordKeeper ImeService component name. 'com.garrobex.passwordkeeper' is the package, and
     * 'com.garrobex.passwordkeeper.formfill.ImeService' is the fully qualified class name of the service.
     */
    private static final ComponentName serviceComponent =
            new ComponentName("com.garrobex.passwordkeeper", "com.garrobex.passwordkeeper.formfill.ImeService");

    /**
     * The intent actions for the service. In the first pass we will try v2, and if that fails
     * try v1.
     */
    private static final String[] serviceActions = {
            "com.garrobex.passwordkeeper.actions.IME_SERVICE_V2",
            "com.garrobex.passwordkeeper.actions.IME_SERVICE_V1"};

    /**
     * Codes of the keys in the bar keyboard built by createKeyboard(); onKeyEvent() switches on
     * them, and any other code is only logged.
     */
    private static final int LOCK_TOGGLE_KEY_CODE = -38;
    private static final int GO_KEY_CODE = -35;
    private static final int ADD_KEY_CODE = -36;
    private static final int CLOSE_KEY_CODE = -44;

    /**
     * Used both as the minimum gap between bind attempts and as the delay before unbinding after
     * input ends.
     */
    private static final long MINUTE_MILLIS = 60000L;

    private static final String AUTOFILL_BAR_LOG_TAG = "AutoFillBar";

    /**
     * Holds the Context and views until release() sets them to null.
     */
    @SuppressLint("StaticFieldLeak")
    private static PasswordKeeperBar instance;
    /**
     * Created in attach() on the calling thread's looper; every view update is posted through it.
     */
    private Handler handler;
    /**
     * Pushed by the service through onFormFillChanged() and cleared on any disconnect.
     */
    private boolean formFillEnabled;
    /**
     * Cached result of the service's isPackageAllowed() for the current editor's package; it is
     * false whenever no service is connected or no editor is active.
     */
    private boolean formFillAllowed;
    private AutoFillState state = AutoFillState.STATE_NONE;
    private String fillLabel;
    private AutoFillLabelProvider callback;
    private AutoFillSessionListener formFillListener;
    private EditorInfo editorInfo;
    /**
     * Field the user pinned with toggleVisibility(); updateVisibility() keeps the bar shown on it
     * even when it is not a password field. -1 and a null package mean nothing is pinned.
     */
    private int fieldId = -1;
    private String fieldPackageName;
    private IBinder inputToken;
    /**
     * Non-null only while the hint still has to be shown; onInputFinished() drops it once it
     * reports the hint as shown.
     */
    private PasswordKeeperHintBar hintBar;
    /**
     * Created on first use and reused, so repeated presses show the same toast again instead of
     * stacking new ones.
     */
    private Toast toast;

    // When true, the add button is disabled (used for work applications).
    private boolean addDisabled;

    private BarView barView;
    private KeyboardTelemetry telemetry;
    private Context context;

    /**
     * Set by pressRunnable after a long press has already run the primary action, so that
     * dispatchPrimaryAction() skips performRecord for the same press; cleared after every key
     * event.
     */
    private boolean keyHandled;

    /**
     * Interface with PasswordKeeper for form filling.
     */
    private IPasswordKeeperService service = null;

    /**
     * Posted by onInputFinished() one minute ahead and cancelled by onInputStarted(), so switching
     * fields quickly keeps the binding.
     */
    private final Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    /**
     * Posted five seconds after a change to the service's package so that resolveService() sees
     * the new install state.
     */
    private final Runnable checkServiceRunnable = new Runnable() {
        @Override
        public void run() {
            resolveService();
        }
    };

    /**
     * Long-press action of the go key, posted 750 ms after the press by onKeyPressed(); exceptions
     * are logged because it runs from the handler, with no caller to receive them.
     */
    private final Runnable pressRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                service.performPrimaryAction();
            } catch (RemoteException e) {
                Log.e(AUTOFILL_BAR_LOG_TAG, "RemoteException: " + e);
            } catch (RuntimeException e) {
                Log.e(AUTOFILL_BAR_LOG_TAG, "RuntimeException: " + e);
            }
            keyHandled = true;
        }
    };

    /**
     * Non-null while registered; attach() also uses it to detect the first attach since the last
     * release().
     */
    private BroadcastReceiver packageReceiver;
    /**
     * True from a successful bindService() until disconnect or onServiceDisconnected(); service
     * can still be null in between, until onServiceConnected() runs.
     */
    private boolean bound;
    /**
     * Uptime in milliseconds of the last bind attempt; resolveService() and release() reset it to
     * 0 so the next onInputStarted() may bind at once.
     */
    private long lastConnectAttempt;
    /**
     * Last visibility reported to the service, so notifyUiShown/notifyUiHidden are sent only when
     * it actually changes.
     */
    private boolean lastReportedShown;

    /**
     * The intent action used for the service. This is computed by resolveService, it
     * will try V2 and then V1.
     */
    private String serviceAction;

    /**
     * Set by resolveService(); onInputStarted() tries to bind only while this is true.
     */
    private boolean serviceAvailable;

    private PasswordKeeperBar() {
        Log.i(TAG, "Creating new PasswordKeeperBar instance...");
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static PasswordKeeperBar getInstance() {
        if (instance == null) {
            instance = new PasswordKeeperBar();
        }
        return instance;
    }

    /**
     * Attach the bar to its view and prepare the connection to the PasswordKeeper service. This can
     * safely be called more than once.
     *
     * @param context          the context of the service.
     * @param emojiPaletteView parent view containing the autofill bar view.
     * @param callback         the AutoFillLabelProvider which supplies the entered text.
     * @param formFillListener the listener told when a form fill session starts or ends.
     * @param inputToken       the token to use when calling showSoftInputFromInputMethod if we need to show
     *                         the IME.
     */
    public void attach(Context context, View emojiPaletteView, AutoFillLabelProvider callback,
                       AutoFillSessionListener formFillListener, IBinder inputToken) {
        // Only the first attach builds the themed context, telemetry, hint bar and handler; later
        // calls just hide a pending hint.
        if (this.context == null) {
            // The application context is used so the singleton does not hold on to the caller's
            // context.
            Context acontext = context.getApplicationContext();
            KeyboardTheme theme = KeyboardTheme.fromPreferences(
                    PreferenceManager.getDefaultSharedPreferences(acontext));
            this.context = new ContextThemeWrapper(acontext, theme.themeResId);
            telemetry = KeyboardTelemetry.getInstance(acontext);
            PasswordKeeperHintBar hintBar = new PasswordKeeperHintBar(this.context);
            // The hint bar is kept only when its preference says the hint has not been shown yet.
            if (!hintBar.isHintShown()) {
                this.hintBar = hintBar;
            }
            this.handler = new Handler();
        } else if (hintBar != null) {
            hintBar.hideHint();
        }

        // Registration and service lookup happen once per attach/release cycle, because release()
        // sets packageReceiver back to null.
        if (packageReceiver == null) {
            registerPackageReceiver();
            resolveService();
        }

        // Looked up and configured on every call, so the bar follows the parent view passed most
        // recently; the stored label and add-enabled flag are applied again to it.
        barView = (BarView) emojiPaletteView.findViewById(R.id.autofill_bar_view);
        Keyboard2 kbd = createKeyboard().getKeyboard(40, true);
        barView.setKeyboard(kbd);
        barView.setOnKeyEventListener(this);
        barView.setVisibilityListener(this);
        barView.setFillLabel(fillLabel);
        barView.setAddEnabled(!addDisabled);
        barView.setLockedIconDrawable(R.drawable.ic_pk_locked_icon);
        barView.setUnlockedIconDrawable(R.drawable.ic_pk_unlocked_icon);
        updateVisibility();
        this.callback = callback;
        this.formFillListener = formFillListener;
        this.inputToken = inputToken;
    }

    /**
     * Register a receiver for package changes of PasswordKeeper; the service is resolved again after them.
     */
    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Package broadcasts arrive for every package, so only those whose data names the
                // service's package trigger a recheck.
                if (intent.getData() != null && "com.garrobex.passwordkeeper".equals(intent.getData().getSchemeSpecificPart())) {
                    if (handler != null) {
                        handler.removeCallbacks(checkServiceRunnable);
                        // Cancelling first and then posting debounces bursts: a remove followed by
                        // an add within five seconds leads to one resolveService() call.
                        handler.postDelayed(checkServiceRunnable, 5000);
                    }
                }
            }
        };
        context.registerReceiver(packageReceiver, filter);

    }

    /**
     * Returns 0 while the bar is hidden or not attached, so callers can use the height directly in
     * layout sums.
     */
    public int getBarHeight() {
        if (barView != null && barView.isShown()) {
            return barView.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * @return true if the AutoFill bar is shown
     */
    public boolean isBarShown() {
        return barView != null && barView.isShown();
    }

    /**
     * Manual toggle, ignored unless the service allowed the current package. Hiding clears the
     * pinned field; showing pins the current editor's field id and package, so a later
     * updateVisibility() on the same field keeps the bar visible.
     */
    public void toggleVisibility() {
        if (barView != null && formFillAllowed) {
			if (barView.getVisibility() == View.VISIBLE) {
				fieldId = -1;
				fieldPackageName = null;
				hideBar();
			} else {
				if (editorInfo != null) {
					fieldId = editorInfo.fieldId;
					fieldPackageName = editorInfo.packageName;
				}
				showBar();
			}
		} else {
            Log.e(TAG, "Trying to toggle form fill visibility when not ready.");
        }
    }

    /**
     * @return current autofill label text
     */
    public String getFillLabel() {
        return fillLabel;
    }

    public boolean isStateUnlocked() {
        // Only STATE_RECORD and STATE_SELECT count as unlocked, as the lock key's icon shows them.
        // Every other state, STATE_NONE included, counts as locked, so the lock key then calls
        // unlockService.
        switch (state) {
            case STATE_RECORD:
            case STATE_SELECT:
                return true;
            default:
                return false;
        }
    }

    public AutoFillState getState() {
        return state;
    }

    /**
     * Changes the view only when it is not already visible, so repeated calls do no redundant
     * work.
     */
    private void showBar() {
        if (barView != null && barView.getVisibility() != View.VISIBLE) {
            Logger2.debug(AUTOFILL_BAR_LOG_TAG, "Showing PasswordKeeperBar");
            barView.setVisibility(View.VISIBLE);
            barView.invalidate();
        }
    }

    private void hideBar() {
        if (barView != null && barView.getVisibility() == View.VISIBLE) {
            Logger2.debug(AUTOFILL_BAR_LOG_TAG, "Hiding PasswordKeeperBar");
            // GONE rather than INVISIBLE, so the bar gives its layout space back.
            barView.setVisibility(View.GONE);
        }
    }

    /**
     * SimplifiedKeyboardView.OnKeyEventListener.onKeyPressed()
     */
    @Override
    public void onKeyPressed(Key key) {
        // No handler means attach() has not run yet.
        if (handler == null) {
            return;
        }
        // Press-and-hold of the go key runs pressRunnable.
        if (key.getCode() == GO_KEY_CODE) {
            // Holding go for 750 ms runs pressRunnable; any other key press cancels a pending long
            // press.
            handler.postDelayed(pressRunnable, 750);
        } else {
            handler.removeCallbacks(pressRunnable);
        }
    }

    /**
     * SimplifiedKeyboardView.OnKeyEventListener.onKeyReleased()
     */
    @Override
    public void onKeyReleased(Key key) {
    }

    /**
     * SimplifiedKeyboardView.OnKeyEventListener.onKeyEvent()
     */
    @Override
    public void onKeyEvent(Key key, boolean pressed) {
        if (handler == null) {
            return;
        }
        // Every key event cancels the pending long press, so a go key released before 750 ms never
        // runs pressRunnable and keyHandled stays false.
        handler.removeCallbacks(pressRunnable);
        if (service == null) {
            Log.e(AUTOFILL_BAR_LOG_TAG, "Shouldn't be getting key events without service!");
        }
        else if (pressed) {
            try {
                switch (key.getCode()) {
                    case CLOSE_KEY_CODE:
                        hideBar();
                        // Close also ends the form-fill session for the listener, not only the
                        // view.
                        formFillListener.onSessionEnd();
                        break;
                    case LOCK_TOGGLE_KEY_CODE:
                        // The lock key asks the service for the opposite of the current state; the
                        // state itself changes only when the service calls onStateUpdated() back.
                        if (isStateUnlocked()) {
                            service.lockService();
                        } else {
                            service.unlockService();
                        }
                        break;
                    case GO_KEY_CODE:
                        dispatchPrimaryAction();
                        break;
                    case ADD_KEY_CODE:
                        saveCredentials();
                        break;
                    default:
                        Log.w(AUTOFILL_BAR_LOG_TAG, "Unexpected key code");
                        break;
                }
            } catch (RemoteException e) {
                Log.e(AUTOFILL_BAR_LOG_TAG, "RemoteException: " + e);
            } catch (RuntimeException e) {
                Log.e(AUTOFILL_BAR_LOG_TAG, "RuntimeException: " + e);
            }
        }
        // Reset after every event, so a long press affects only the key event that follows it.
        keyHandled = false;
    }

    /**
     * Dispatch the primary action, basically a go key.
     *
     * @throws RemoteException RemoteException.
     */
    private void dispatchPrimaryAction() throws RemoteException {
        // In STATE_RECORD or STATE_LOCKED a tap records, unless a long press already ran the
        // primary action; every other state runs the primary action. Example: locked, go held for
        // 800 ms, so pressRunnable runs performPrimaryAction and sets keyHandled, and the key
        // event that follows skips performRecord.
        if (service == null) {
            // We should never get this
        } else {
            switch (state) {
                case STATE_RECORD:
                case STATE_LOCKED:
                    if (!keyHandled) {
                        service.performRecord();
                    }
                    break;
                default:
                    service.performPrimaryAction();
                    break;
            }
            keyHandled = false;
        }
    }

    /**
     * Save the credentials on the add key.
     * @throws RemoteException
     */
    @SuppressLint("ShowToast")
    private void saveCredentials() throws RemoteException {
        if (service == null) {
            // We should never get this
        } else if (addDisabled) {
            // For work applications a toast replaces the add action, and the service is not called
            // at all.
            if (toast == null) {
                toast = Toast.makeText(context, R.string.password_keeper_add_disabled_for_work_application,
                        Toast.LENGTH_SHORT);
            }
            toast.show();
        } else {
            String lastEntered;
            // Text from the label provider is offered only for visible or masked password fields;
            // for other fields nothing is offered.
            if (editorInfo != null &&
                    InputTypeUtils.isVisibleOrMaskedPasswordInputType(editorInfo.inputType)) {
                lastEntered = callback.getLabel();
            }
            else {
                lastEntered = null;
            }
            // Text made only of mask characters is not sent, because it would not be the real
            // value; the text and its EditorInfo go to the service as one-element arrays.
            if (lastEntered != null && !isMaskedPassword(lastEntered)) {
                String[] idArray = new String[1];
                idArray[0] = lastEntered;
                EditorInfo[] editorArray = new EditorInfo[1];
                editorArray[0] = editorInfo;
                service.addCredentials(idArray, editorArray);
            }
            else {
                // Without usable text both arrays are null, and the service gets no field data.
                service.addCredentials(null, null);
            }
        }
    }

    // True if the text consists only of mask characters ('*' or bullet).
    private boolean isMaskedPassword(String lastEntered) {
        return lastEntered.matches("^(\\*+)$") || lastEntered.matches("^(\\u2022+)$");
    }

    /**
     * Builds the bar's key row with an English subtype, sized to the screen width and the
     * suggestion strip height so it fits where the suggestion row sits.
     */
    private KeyboardBuilderHost createKeyboard() {
        KeyboardBuilderHost.KeyboardBuilder builder =
                new KeyboardBuilderHost.KeyboardBuilder(context, null);
        String localeString = Locale.ENGLISH.toString();
        builder.setSubtype(LocaleUtils.createSubtype(localeString, "password_keeper"));
        Resources res = context.getResources();
        int bar_height = res.getDimensionPixelSize(R.dimen.config_suggestions_strip_height);
        builder.setKeyboardGeometry(DisplayUtils.getScreenWidth(res), bar_height);
        builder.prepare();
        return builder.build();
    }

    // Posts the current fill label to the bar view.
    private void updateFillLabel() {
        // Before attach() the label is only stored; attach() applies it to the view later.
        if (handler == null) {
            return;
        }
        // Posted because onStateUpdated() can run on a binder thread, while views must be changed
        // on the handler's thread.
        handler.post(new Runnable() {
            public void run() {
                if (barView != null) {
                    barView.setFillLabel(fillLabel);
                    barView.invalidate();
                }
            }
        });
    }

    /**
     * Called by the PasswordKeeper ImeService with the new state and label. Both are stored, and an
     * update of the bar's label is posted, since the BarView may not exist yet.
     *
     * @param iState string representation of AutoFillState
     * @param label the label for the field
     */
    @Override
    public void onStateUpdated(String iState, String label) {
        Logger2.debug(TAG, "updateState");
        try {
            state = AutoFillState.valueOf(iState);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Could not convert " + iState + " to icon state, threw: " + e);
            // An unknown state name falls back to locked, so the lock key then asks the service to
            // unlock.
            state = AutoFillState.STATE_LOCKED;
        }
        fillLabel = label;

        updateFillLabel();
    }

    @Override
    public void onFormFillChanged(boolean enabled) {
        formFillEnabled = enabled;
        // The old value is compared with the fresh query so that session start or end is reported
        // only when the allowed flag flips, for example false to true with the bar shown, which
        // calls onSessionStart().
        boolean allowedChanged = formFillAllowed != queryFormFillAllowed();
        formFillAllowed = queryFormFillAllowed();
        postVisibilityUpdate(allowedChanged);
    }

    @Override
    public void showUi() {
        Logger2.debug(TAG, "showUi");
        if (barView != null && !barView.isShown() && handler != null) {
            // When the keyboard itself is hidden, the system is first asked to show the input
            // method using the stored token, and then the bar is shown.
            if (!((View)barView.getParent()).isShown()) {
                InputMethodManager imm = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInputFromInputMethod(inputToken, 0);
            }
            handler.post(new Runnable() {
                public void run() {
                    showBar();
                    barView.invalidate();
                }
            });
        }
    }

    /**
     * With event true, the listener learns the resulting state: session start if the bar ended up
     * visible, session end otherwise.
     */
    private void applyVisibility(boolean event) {
        updateVisibility();
        if (event) {
            if (barView.getVisibility() == View.VISIBLE) {
                formFillListener.onSessionStart();
            } else {
                formFillListener.onSessionEnd();
            }
        }
    }

    public void updateVisibility() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "updateVisibility, mFormFillEnabled=" + formFillEnabled + (editorInfo == null ? ", no editor info" :
                    ", isVisibleOrMaskedPasswordInputType=" +
                            InputTypeUtils.isVisibleOrMaskedPasswordInputType(editorInfo.inputType) +
                            ", packageName=" + editorInfo.packageName));
        }
        // Visible only when the service enabled form fill and allowed the package, and the field
        // is either a password field or the one pinned by toggleVisibility(). Example: a text
        // field with id 7 that was pinned stays visible when input restarts on id 7 in the same
        // package.
        boolean shouldBeVisible =
                formFillEnabled && formFillAllowed && editorInfo != null &&
                        (InputTypeUtils.isVisibleOrMaskedPasswordInputType(editorInfo.inputType) ||
						(editorInfo.fieldId == fieldId && editorInfo.packageName != null &&
								editorInfo.packageName.equals(fieldPackageName)));
        if (shouldBeVisible) {
            showBar();
        } else {
            hideBar();
        }
    }

    /**
     * Runs applyVisibility() on the handler's thread; it does nothing before attach().
     */
    private void postVisibilityUpdate(final boolean event) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                applyVisibility(event);
            }
        });
    }

    /**
     * Check the signature of the PasswordKeeper service. This check must
     * succeed before the service is trusted.
     *
     * @param packageName package name of the service
     * @return true if the service is valid, otherwise false
     */
    @SuppressLint("PackageManagerGetSignatures")
    private boolean checkSignature(String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // Exactly one signer is required, and its hash must equal the fixed constant; any
            // other count, hash or a missing package returns false.
            if (signatures.length != 1) {
                Log.e(AUTOFILL_BAR_LOG_TAG, "Multiple signatures attached to " + "com.garrobex.passwordkeeper");
            } else {
                int hashCode = signatures[0].hashCode();
                if (hashCode == -322271377) {
                    return true;
                }
                Log.e(AUTOFILL_BAR_LOG_TAG, "Signature " + Integer.toHexString(hashCode) + " does not match " +
                        Integer.toHexString(-322271377));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(AUTOFILL_BAR_LOG_TAG, "NameNotFoundException: " + e);
        }
        return false;
    }

    /**
     * Call this when the IME user input starts. If bound, this queries for availability of form fill
     * and updates the form fill display; otherwise it tries to bind to the service. If disabled is
     * true, the add button is disabled.
     *
     * @param editorInfo the EditorInfo.
     */
    public void onInputStarted(EditorInfo editorInfo, boolean disabled) {
        if (handler == null) {
            return;
        }
        // A new input cancels the delayed unbind left by onInputFinished().
        handler.removeCallbacks(disconnectRunnable);
        this.editorInfo = editorInfo;
        this.addDisabled = disabled;
        if (barView != null) {
            barView.setAddEnabled(!disabled);
        }
        // Already bound: query the allowed flag now and report any session start or end.
        if (bound) {
            formFillAllowed = queryFormFillAllowed();
            applyVisibility(true);
        } else if (serviceAvailable) {
            // Not bound yet: the bar stays hidden until onServiceConnected() applies visibility.
            formFillAllowed = false;
            long timeNow = SystemClock.uptimeMillis();
            // At most one bind attempt per minute of uptime. Example: last attempt at 100000 ms
            // and now 130000 ms gives 130000 < 160000, so the attempt is skipped.
            if (timeNow < lastConnectAttempt + MINUTE_MILLIS) {
                Logger2.debug(AUTOFILL_BAR_LOG_TAG, "Suppressed reconnect too soon after last attempt.");
            } else {
                Logger2.debug(AUTOFILL_BAR_LOG_TAG, "connecting using intent action " + serviceAction);
                Intent intent = new Intent();
                // serviceAction is null when neither action resolved to the component; the
                // explicit component alone then addresses the service.
                if (serviceAction != null) {
                    intent.setAction(serviceAction);
                }
                intent.setComponent(serviceComponent);
                lastConnectAttempt = timeNow;
                // BIND_AUTO_CREATE starts the service if it is not running; a true result only
                // means the connection is pending.
                boolean isBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                if (isBound) {
                    bound = true;
                    Logger2.debug(AUTOFILL_BAR_LOG_TAG, "Binding.");
                } else {
                    Log.e(AUTOFILL_BAR_LOG_TAG, "Couldn't bind service!");
                }
            }
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onInputStarted, mFormFillEnabled=" + formFillEnabled + (this.editorInfo == null ? ", no editor info" :
                    ", isVisibleOrMaskedPasswordInputType=" +
                            InputTypeUtils.isVisibleOrMaskedPasswordInputType(this.editorInfo.inputType) +
                            ", packageName=" + this.editorInfo.packageName +
                            ", mFormFillAllowed=" + formFillAllowed));
        }
    }

    /**
     * Returns false when form fill is disabled, no service is connected, no editor is active, or
     * the remote call fails.
     */
    private boolean queryFormFillAllowed() {
        boolean formFillAllowed = false;
        if (formFillEnabled && service != null && editorInfo != null) {
            try {
                formFillAllowed = service.isPackageAllowed(editorInfo.packageName);
            } catch (RemoteException e) {
                Log.e(AUTOFILL_BAR_LOG_TAG, "RemoteException: " + e);
            } catch (RuntimeException e) {
                Log.e(AUTOFILL_BAR_LOG_TAG, "RuntimeException: " + e);
            }
        }
        return formFillAllowed;
    }

    public boolean refreshFormFillAllowed() {
        formFillAllowed = queryFormFillAllowed();
        return formFillAllowed;
    }

    public void onInputFinished() {
        if (handler == null) {
            return;
        }
        // Cancels a pending long press and restarts the one-minute countdown to unbind.
        handler.removeCallbacks(pressRunnable);
        handler.removeCallbacks(disconnectRunnable);
        handler.postDelayed(disconnectRunnable, MINUTE_MILLIS);
        // Clearing the editor makes updateVisibility() hide the bar and stops key actions from
        // using stale field data.
        this.editorInfo = null;
        formFillAllowed = false;
        addDisabled = false;
        updateVisibility();
        if (hintBar != null) {
            hintBar.hideHint();
            // Once the hint has been shown it is dropped, so later visibility changes no longer
            // show it.
            if (hintBar.isHintShown()) {
                hintBar = null;
            }
        }
    }

    /**
     * Clean up the class, free resources, in particular unbinding from the PasswordKeeper service.
     */
    public void release() {
        if (handler != null) {
            // Removes every pending runnable, the delayed disconnect included, before unbinding
            // directly.
            handler.removeCallbacksAndMessages(null);
        }
        // Must run before context is set to null, because unbinding uses it.
        disconnect();
        if (packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        // Lets the next attach and input bind without waiting for the throttle.
        lastConnectAttempt = 0;
        callback = null;
        barView = null;
        formFillListener = null;
        context = null;
    }

    /**
     * Unbind from the PasswordKeeper service and clean up status.
     */
    private void disconnect() {
        Logger2.debug(AUTOFILL_BAR_LOG_TAG, "disconnecting");
        // Form fill is marked disabled even when not bound, so the bar stays hidden until the
        // service reports again.
        formFillEnabled = false;
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
            service = null;
            state = AutoFillState.STATE_NONE;
            fillLabel = null;
        }
        hideBar();
    }

    /**
     * BarView.VisibilityListener.onVisibilityChanged()
     */
    @Override
    public void onBarVisibilityChanged(View view, int visibility) {
        // Visibility is reported only while a service is connected.
        if (service != null) {
            boolean viewShowing = barView.isShown();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "viewVisibilityChanged(" + view + ", " + visibility +
                        "), viewShowing=" + viewShowing + ", last reported shown=" + lastReportedShown);
            }
            try {
                if (viewShowing != lastReportedShown) {
                    if (viewShowing) {
                        Logger2.debug(AUTOFILL_BAR_LOG_TAG, "calling uiShown()");
                        service.notifyUiShown();
                        if (hintBar != null) {
                            hintBar.showHint(barView);
                        }
                    } else {
                        Logger2.debug(AUTOFILL_BAR_LOG_TAG, "calling uiHidden()");
                        service.notifyUiHidden();
                        if (hintBar != null) {
                            hintBar.hideHint();
                        }
                    }
                    lastReportedShown = viewShowing;
                }
            } catch (RemoteException e) {
                Log.e(AUTOFILL_BAR_LOG_TAG, "Exception informing PasswordKeeper of UI " +
                        (viewShowing ? "shown" : "hidden") + ": " + e);
                // On a failed report the value is reset to false, so the next time the bar is
                // shown it is reported again.
                lastReportedShown = false;
            } catch (RuntimeException e) {
                Log.e(AUTOFILL_BAR_LOG_TAG, "RuntimeException: " + e);
            }
        }
    }

    /**
     * Get the state of the bar as a string, generally for debug.
     *
     * @return a string representing the state of this class.
     */
    public String getDebugState() {
        // Reads barView directly, so it needs attach() to have run.
        StringBuilder sColString = new StringBuilder();
        sColString.append("Current PasswordKeeperBar state:");
        if (editorInfo == null) {
            sColString.append("\n mEditorInfo=null");
        } else {
            sColString.append("\n mEditorInfo.inputType=").append(editorInfo.inputType);
            sColString.append("\n mEditorInfo.packageName=").append(editorInfo.packageName);
        }
        sColString.append("\n service available=").append(serviceAvailable);
        sColString.append("\n service connected=").append(service != null);
        sColString.append("\n mFormFillEnabled=").append(formFillEnabled);
        sColString.append("\n mIconState=").append(state.name());
        sColString.append("\n mRecordName=").append(fillLabel);
        sColString.append("\n view visibility=").append(barView.getVisibility());
        return sColString.toString();
    }


    /**
     * ServiceConnection instance that handles service (dis)connection.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iService) {
            String packageName = name.getPackageName();
            // The signature is checked before the binder is used; a failed check unbinds at once.
            if (checkSignature(packageName)) {
                service = IPasswordKeeperService.IPasswordKeeperServiceStub.asInterface(iService);
                Logger2.debug(AUTOFILL_BAR_LOG_TAG, "Attached to service.");
                if (service == null) {
                    return;
                }
                try {
                    // After registering, the service can push state and form-fill changes back
                    // through this object.
                    service.registerCallback(PasswordKeeperBar.this);
                    applyVisibility(true);
                    // The other autofill integration is turned off while this service is
                    // connected; onServiceDisconnected() turns it on again.
                    AutoFillIntegrator.setEnabled(false);
                } catch (RemoteException e) {
                    Log.e(AUTOFILL_BAR_LOG_TAG, "Exception connecting to service: " + e);
                } catch (RuntimeException e) {
                    Log.e(AUTOFILL_BAR_LOG_TAG, "RuntimeException: " + e);
                }
            } else {
                Log.e(AUTOFILL_BAR_LOG_TAG, "Package " + packageName + " failed name/signature check.");
                disconnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            bound = false;
            // The connection is already gone, so a pending delayed disconnect is cancelled.
            handler.removeCallbacks(disconnectRunnable);
            formFillEnabled = false;
            state = AutoFillState.STATE_NONE;
            fillLabel = null;
            // Re-enable the auto-fill integration now that the service is gone.
            AutoFillIntegrator.setEnabled(true);
            hideBar();
            Log.w(AUTOFILL_BAR_LOG_TAG, "Disconnected from service.");
        }

    };

    /**
     * Checks whether the service is available and resolves the intent action
     * that reaches it.
     */
    private void  resolveService() {
        // Local variable that shadows the service field; it holds only the ServiceInfo lookup.
        ServiceInfo service = null;
        try {
            service = context.getPackageManager().getServiceInfo(serviceComponent, 0);
            serviceAvailable = service != null && service.enabled;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger2.debug(AUTOFILL_BAR_LOG_TAG, "PasswordKeeper ImeService not found.");
            serviceAvailable = false;
        }
        if (serviceAvailable) {
            // A successful lookup resets the bind throttle, so after a reinstall the next input
            // binds at once.
            lastConnectAttempt = 0;
            serviceAction = null;
            // V2 is queried before V1, and the first action that resolves to the exact component
            // wins; handlers from other components are logged and skipped, and serviceAction stays
            // null when none match.
            for (String action : serviceActions) {
                Intent intent = new Intent(action);
                List<ResolveInfo> list = context.getPackageManager().queryIntentServices(intent, 0);
                for (ResolveInfo info : list) {
                    if (Log.isLoggable(AUTOFILL_BAR_LOG_TAG, Log.DEBUG)) {
                        Log.d(AUTOFILL_BAR_LOG_TAG, "Found ResolveInfo for action " + action +
                                ", ResolveInfo: " + info + ", ServiceInfo: " + info.serviceInfo);
                    }
                    if (info.serviceInfo != null) {
                        ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                        if (serviceComponent.equals(name)) {
                            serviceAction = action;
                            return;
                        }
                    }
                    Log.w(AUTOFILL_BAR_LOG_TAG, "Unexpected handler for " + action + ": " + info);
                }
            }
        }
    }

    /**
     * Replaces the hint bar even if its hint was already shown; it does nothing before attach() or
     * after release().
     */
    public void recreateHintBar() {
        if (context != null) {
            if (hintBar != null) {
                hintBar.hideHint();
            }
            hintBar = new PasswordKeeperHintBar(context);
        }
    }

    /**
     * InputBoardItem.hide()
     */
    @Override
    public void hide() {
        // Telemetry counts only real transitions: hide() counts only when the bar was visible.
        if (isShown()) {
            telemetry.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_PASSWORD_KEEPER_BUTTON_HIDDEN_COUNT);
        }
        hideBar();
    }

    /**
     * InputBoardItem.refresh()
     */
    @Override
    public void refresh() {
    }

    /**
     * InputBoardItem.show()
     */
    @Override
    public void show() {
        // Counts only when the bar was not visible before.
        if (!isShown()) {
            telemetry.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_PASSWORD_KEEPER_BUTTON_INVOKED_COUNT);
        }
        showBar();
    }

    /**
     * InputBoardItem.getKeyCode()
     */
    @Override
    public int getKeyCode() {
        return -37;
    }

    /**
     * InputBoardItem.isShown()
     */
    @Override
    public boolean isShown() {
        return barView != null && barView.getVisibility() == View.VISIBLE;
    }

    /**
     * InputBoardItem.isActive()
     */
    @Override
    public boolean isActive() {
        // Active while the service allows the current package.
        return formFillAllowed;
    }
}
