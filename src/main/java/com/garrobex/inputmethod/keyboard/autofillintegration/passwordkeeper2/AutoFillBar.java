package com.garrobex.inputmethod.keyboard.autofillintegration.passwordkeeper2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.garrobex.vault.IPasswordKeeperCallback;
import com.garrobex.vault.IPasswordKeeperService;
import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.core.utils.InputTypeUtils;
import com.garrobex.inputmethod.core.utils.LocaleUtils;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.telemetry.CounterKeys;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.KeyboardTheme;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardBuilderHost;
import com.garrobex.inputmethod.keyboard.SimplifiedKeyboardView;
import com.garrobex.inputmethod.keyboard.autofillintegration.AutoFillIntegrator;
import com.garrobex.inputmethod.keyboard.autofillintegration.BarView;
import com.garrobex.inputmethod.keyboard.inputboard.InputBoardItem;
import com.garrobex.keyboard.R;

import java.util.Locale;

/**
 * Bar that lets the keyboard fill, add and record passwords through the PasswordKeeper service.
 */
public final class AutoFillBar extends IPasswordKeeperCallback.Stub
        implements SimplifiedKeyboardView.KeyEventListener, BarView.VisibilityListener,
        InputBoardItem {
    // Single shared instance.
    @SuppressLint("StaticFieldLeak")
    private static AutoFillBar instance;
    // Callback notified when the fill session starts or ends.
    private AutoFillIntegrator.AutoFillSessionListener keyboardCallback;
    // Context to be used for resources.
    private Context context;
    /**
     * Source of the session tracker whose counters hide() and show() increment.
     */
    private KeyboardTelemetry telemetry;
    // Source of password label.
    private AutoFillIntegrator.AutoFillLabelProvider passwordSource;
    // Current state of SERVICE.  STATE_NONE when disconnected.
    private AutoFillIntegrator.AutoFillState state = AutoFillIntegrator.AutoFillState.STATE_NONE;
    // Remote vaultService.  Null when disconnected.
    private IPasswordKeeperService vaultService = null;

    // Views we add.
    private BarView barView;

    // name of the current record
    private String recordName;

    // Whether service is available
    private boolean serviceAvailable;

    // last attempt to connect to the service
    private long lastConnectAttempt;

    // field the bar was last toggled on for
    private int lastFieldId = -1;
    /**
     * Package of the field the bar was last toggled open on. Together with lastFieldId, it keeps
     * the bar up when input restarts on that same field, even if it is not a password field.
     */
    private String lastFieldPackageName;

    // last UI visibility reported to the service
    private boolean lastReportedShown;

    // Whether to disable the ADD button
    private boolean addDisabled;

    // reused toast for the disabled ADD key
    private Toast toast;

    // UI thread handler
    private Handler handler;

    // don't fill on short press after long press
    private boolean longPressFired;

    // alternate service intent action, null to bind by component only
    private String connectAction;

    // intent actions tried with queryIntentServices to find the service
    private static final String[] serviceActions = {
            "com.garrobex.security.vault.actions.IME_SERVICE_V1"
    };

    // the token that must be passed to showSoftInputFromInputMethod()
    private IBinder inputToken;

    // hint shown with the bar; null once it has been shown
    private PasswordKeeperHintBar hintBar;

    // whether Form Fill is enabled, as reported by the service
    private boolean formFillEnabled;

    // whether the service allows Form Fill for the current package
    private boolean formFillAllowed;

    private static final String PASSWORD_KEEPER = "com.garrobex.passwordkeeper";
    private static final ComponentName PASSWORD_KEEPER_SERVICE =
            new ComponentName(PASSWORD_KEEPER, "com.garrobex.passwordkeeper.formfill.ImeService");
    /**
     * Registered only on an attach where this is null. release() unregisters it and sets it back
     * to null, so the next attach registers again.
     */
    private BroadcastReceiver packageReceiver;

    // whether bindService succeeded
    private boolean bound;

    // the most recent keyboard info
    private EditorInfo editorInfo;

    // Forces the AutoFillBar to disconnect after a period of time
    private final Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            disconnectService();
        }
    };

    /**
     * Looks the service up again. It is posted 5 s after a package event for PASSWORD_KEEPER, and
     * each new event cancels the pending one, so a burst of events gives one lookup.
     */
    private final Runnable refreshServiceRunnable = new Runnable() {
        @Override
        public void run() {
            lookupService();
        }
    };

    // shows the password picker on long press of the fill key
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler 750 ms after the fill key went down. If vaultService has become
            // null by then, the call lands in the RuntimeException branch.
            try {
                vaultService.showPasswordPicker();
            } catch (RemoteException e) {
                Log.e("AutoFillBar", "RemoteException: " + e);
            } catch (RuntimeException e) {
                Log.e("AutoFillBar", "RuntimeException: " + e);
            }
            // Set even if the call failed, so the key release that follows does not also fill.
            longPressFired = true;
        }
    };

    private static final String TAG = "AutoFillBar";

    /**
     * Lazily creates the single instance. Nothing here is synchronized, so all callers must share
     * one thread.
     */
    public static AutoFillBar getInstance() {
        if (instance == null) {
            instance = new AutoFillBar();
        }
        return instance;
    }

    /**
     * Constructor, private since getInstance() should be used instead.
     */
    private AutoFillBar() {
        Log.i(TAG, "Creating new AutoFillBar instance...");
    }

    /**
     * Called for each new input view. Theme, counters, hint and handler are set up only when
     * context is null, which means the first call or the first call after release(). Later calls
     * only hide a hint. Handler() binds to the calling thread's looper, so that first call must
     * run on the UI thread.
     */
    public void attach(Context context, View view,
            AutoFillIntegrator.AutoFillLabelProvider passwordSource,
            AutoFillIntegrator.AutoFillSessionListener keyboardCallback, IBinder token) {
        if (this.context == null) {
            Context appContext = context.getApplicationContext();
            KeyboardTheme theme = KeyboardTheme
                    .fromPreferences(PreferenceManager.getDefaultSharedPreferences(appContext));
            this.context = new ContextThemeWrapper(appContext, theme.themeResId);
            telemetry = KeyboardTelemetry.getInstance(appContext);
            PasswordKeeperHintBar bar = new PasswordKeeperHintBar(this.context);
            // A hint that has already been shown is not kept, and hintBar stays null.
            if (!bar.isHintShown()) {
                hintBar = bar;
            }
            handler = new Handler();
        } else {
            if (hintBar != null) {
                hintBar.hideHint();
            }
        }
        // Runs on the first attach after creation or release(). lookupService sets
        // serviceAvailable before any onInputStarted needs it.
        if (packageReceiver == null) {
            registerPackageReceiver();
            lookupService();
        }
        barView = (BarView) view.findViewById(R.id.autofill_bar_view);
        Keyboard2 keyboard = createFillKeyboard().getKeyboard(40, true);
        barView.setKeyboard(keyboard);
        barView.setOnKeyEventListener(this);
        barView.setVisibilityListener(this);
        // The record name and ADD enablement live on the singleton, so each new view is given the
        // current values.
        barView.setFillLabel(recordName);
        barView.setAddEnabled(!addDisabled);
        updateVisibility();
        this.passwordSource = passwordSource;
        this.keyboardCallback = keyboardCallback;
        inputToken = token;
    }

    private void registerPackageReceiver() {
        // listen for package events and look the service up again when PasswordKeeper changes.
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry the name as a "package:" URI. Without this data scheme the
        // filter matches none of them.
        packageFilter.addDataScheme("package");
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getData() != null) {
                    // For "package:com.garrobex.passwordkeeper" this yields
                    // "com.garrobex.passwordkeeper".
                    final String packageName = intent.getData().getSchemeSpecificPart();
                    if (PASSWORD_KEEPER.equals(packageName) && handler != null) {
                        handler.removeCallbacks(refreshServiceRunnable);
                        handler.postDelayed(refreshServiceRunnable, 5000L);
                    }
                }
            }
        };
        context.registerReceiver(packageReceiver, packageFilter);
    }

    public int getBarHeight() {
        // Returns 0 when detached or not on screen, so callers can add the result to heights
        // without a check.
        if (barView != null && barView.isShown()) {
            return barView.getHeight();
        } else {
            return 0;
        }
    }

    public boolean isBarShown() {
        return barView != null && barView.isShown();
    }

    /**
     * Refused unless attached and the service allows Form Fill for this package.
     */
    public void toggleFormFillVisibility() {
        if (barView == null || !formFillAllowed) {
            // showing or hiding when the key is not displayed is a bug
            Log.e(TAG, "Trying to toggle form fill visibility when not ready.");
            return;
        }
        if (barView.getVisibility() == View.VISIBLE) {
            lastFieldId = -1;
            lastFieldPackageName = null;
            hideBar();
        } else {
            // Remembers the field so updateVisibility keeps the bar for it even when it is not a
            // password input. Hiding forgets it.
            if (editorInfo != null) {
                lastFieldId = editorInfo.fieldId;
                lastFieldPackageName = editorInfo.packageName;
            }
            showBar();
        }
    }

    /**
     * Returns the name of the current record to display.
     */
    public String getRecordName() {
        return recordName;
    }

    /**
     * Whether the Vault service is idle as far as text fill is concerned.
     */
    public boolean isIdleState() {
        // Only RECORD and SELECT are busy. NONE, LOCKED and any other state are idle, so the
        // record key starts recording from them.
        switch (state) {
            case STATE_RECORD:
            case STATE_SELECT:
                return false;
            case STATE_NONE:
            case STATE_LOCKED:
            default:
                return true;
        }
    }

    /**
     * Get the state of the service icon as last retrieved from Vault.
     */
    public AutoFillIntegrator.AutoFillState getState() {
        return state;
    }

    private void showBar() {
        if (barView != null && barView.getVisibility() != View.VISIBLE) {
            Logger2.debug(TAG, "Showing AutoFillBar");
            barView.setVisibility(View.VISIBLE);
            barView.invalidate();
        }
    }

    private void hideBar() {
        if (barView != null && barView.getVisibility() == View.VISIBLE) {
            Logger2.debug(TAG, "Hiding AutoFillBar");
            barView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the long press timer for the fill key.
     */
    @Override
    public void onKeyPressed(Key key) {
        if (handler == null) {
            // not attached, or released
            return;
        }
        // -35 is the fill key, as onKeyEvent shows. Pressing it arms the picker after 750 ms, and
        // any other key cancels it.
        if (key.getCode() == -35) {
            handler.postDelayed(longPressRunnable, 750);
        } else {
            handler.removeCallbacks(longPressRunnable);
        }
    }

    /**
     * Handle key events from icon bar
     *
     * @param key
     *            key view that was pressed
     * @param pressed
     *            pressed or released
     */
    @Override
    public void onKeyEvent(Key key, boolean pressed) {
        if (handler == null) {
            // not attached, or released
            return;
        }
        // Every press or release cancels the pending picker, so it only fires if the fill key
        // stays down 750 ms.
        handler.removeCallbacks(longPressRunnable);
        if (vaultService == null) {
            Log.e(TAG, "Shouldn't be getting key events without service!");
        } else if (pressed) {
            try {
                int code = key.getCode();
                switch (code) {
                    case -35:
                        handleFillKey();
                        break;
                    case -36:
                        handleAddKey();
                        break;
                    // Toggles recording: it starts when idle and stops otherwise.
                    case -38:
                        if (isIdleState()) {
                            vaultService.startRecording();
                        } else {
                            vaultService.stopRecording();
                        }
                        break;
                    case -44:
                        // close and give focus back to the editor
                        hideBar();
                        keyboardCallback.onSessionEnd();
                        break;
                    default:
                        // do not throw a RuntimeException.
                        Log.w(TAG, "Unexpected key code");
                        break;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException: " + e);
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException: " + e);
            }
        }
        // Reset after every event, so a long press suppresses only the single fill that follows
        // it.
        longPressFired = false;
    }

    /**
     * Handle the fill key, which fills a password or shows the picker.
     */
    private void handleFillKey() throws RemoteException {
        if (vaultService == null) {
            return;
        }
        // In RECORD or LOCKED a short press fills, but a release after the long press already
        // opened the picker does nothing. Other states always open the picker.
        switch (state) {
            case STATE_RECORD:
            case STATE_LOCKED:
                if (!longPressFired) {
                    vaultService.fill();
                }
                break;
            case STATE_NONE:
            case STATE_SELECT:
            default:
                vaultService.showPasswordPicker();
                break;
        }
        longPressFired = false;
    }

    /**
     * Handle the ADD key.  Either show a toast, or add the password.
     */
    @SuppressLint("ShowToast")
    private void handleAddKey() throws RemoteException {
        if (vaultService == null) {
            return;
        }
        if (addDisabled) {
            // Created once, then reused for every later press while ADD is disabled.
            if (toast == null) {
                toast = Toast.makeText(context, R.string.password_keeper_add_disabled_for_work_application, Toast.LENGTH_SHORT);
            }
            toast.show();
        } else {
            // For visible or masked password type, try to extract a password suggestion
            String password = null;
            // Only visible or masked password fields offer a suggestion from passwordSource.
            if (editorInfo != null
                    && InputTypeUtils.isVisibleOrMaskedPasswordInputType(editorInfo.inputType)) {
                password = passwordSource.getLabel();
            }
            // A label made only of '*' or only of bullets is a mask, not the password. Such a
            // label, or no label, adds credentials with nothing prefilled.
            if (password == null || isMaskedPassword(password)) {
                vaultService.addCredentials(null, null);
            } else {
                vaultService.addCredentials(new String[] { password }, new EditorInfo[] { editorInfo });
            }
        }
    }

    private boolean isMaskedPassword(String password) {
        // True for one or more '*' or one or more U+2022 bullets. The empty string and mixed
        // strings match neither, so they are passed on as passwords.
        return password.matches("^(\\*+)$") || password.matches("^(\u2022+)$");
    }

    private KeyboardBuilderHost createFillKeyboard() {
        final KeyboardBuilderHost.KeyboardBuilder b = new KeyboardBuilderHost.KeyboardBuilder(context, null);
        // Always the English password_keeper layout, whatever the current locale.
        b.setSubtype(LocaleUtils.createSubtype(Locale.ENGLISH.toString(), "password_keeper"));
        Resources res = context.getResources();
        // Full screen width, one suggestion strip high.
        b.setKeyboardGeometry(DisplayUtils.getScreenWidth(res),
                res.getDimensionPixelSize(R.dimen.config_suggestions_strip_height));
        b.prepare();
        return b.build();
    }

    private void refreshFillLabel() {
        if (handler == null) {
            // AutoFillBar is no longer active
            return;
        }
        // updateState arrives on a binder thread, so the view is touched only from the handler's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (barView != null) {
                    barView.setFillLabel(recordName);
                    barView.invalidate();
                }
            }
        });
    }

    @Override
    public void updateState(String stateString, String recordName) {
        Logger2.debug(TAG, "updateState");
        // Try to convert to a AutoFillState, any exception will map to STATE_LOCKED.
        try {
            // valueOf needs the exact constant name. Any other string, including a different case,
            // becomes STATE_LOCKED.
            state = AutoFillIntegrator.AutoFillState.valueOf(stateString);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Could not convert " + stateString + " to icon state, threw: " + ex);
            state = AutoFillIntegrator.AutoFillState.STATE_LOCKED;
        }
        this.recordName = recordName;
        refreshFillLabel();
    }

    /**
     * Updates whether Form Fill is enabled and posts a visibility update.
     */
    @Override
    public void updateFormFillEnabled(boolean formFillEnabled) {
        this.formFillEnabled = formFillEnabled;
        Logger2.debug(TAG, "updateFormFillEnabled");
        // Compared with the previous formFillAllowed, so the session listener is told only when
        // the allowance flips.
        final boolean newValue = computeFormFillAllowed();
        final boolean stateChanged = formFillAllowed != newValue;
        formFillAllowed = computeFormFillAllowed();
        // Called on a binder thread. Only fields are set here, and the view work is posted.
        postVisibilityUpdate(stateChanged);
    }

    // Callback from ImeService
    @Override
    public void showUi() {
        Logger2.debug(TAG, "showUi");
        // Does nothing when detached, already on screen or released.
        if (barView == null || barView.isShown() || handler == null) {
            return;
        }
        View parent = (View) barView.getParent();
        // If the whole keyboard is hidden, the IME first asks the system to show its input window,
        // using the token from attach.
        if (!parent.isShown()) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInputFromInputMethod(inputToken, 0);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                showBar();
                barView.invalidate();
            }
        });
    }

    /**
     * Updates the bar visibility and, if asked, tells the keyboard whether the fill session starts or ends.
     */
    private void notifyVisibilityChanged(boolean stateChanged) {
        // Needs the UI thread and an attached bar: barView and keyboardCallback are used without
        // null checks.
        updateVisibility();
        if (stateChanged) {
            if (barView.getVisibility() == View.VISIBLE) {
                keyboardCallback.onSessionStart();
            } else {
                keyboardCallback.onSessionEnd();
            }
        }
    }

    /**
     * Order matters. Disabled or disallowed always hides. Otherwise a password field, or the field
     * last toggled open (same fieldId and package), shows the bar. Anything else hides it.
     */
    public void updateVisibility() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG,
                    "updateVisibility, mFormFillEnabled=" + formFillEnabled
                            + (editorInfo == null
                                    ? ", no editor info"
                                    : ", isVisibleOrMaskedPasswordInputType="
                                            + InputTypeUtils
                                                    .isVisibleOrMaskedPasswordInputType(
                                                            editorInfo.inputType)
                                            + ", packageName=" + editorInfo.packageName));
        }
        if (!formFillEnabled || !formFillAllowed) {
            hideBar();
        } else if (editorInfo != null
                && (InputTypeUtils.isVisibleOrMaskedPasswordInputType(editorInfo.inputType)
                        || (editorInfo.fieldId == lastFieldId && editorInfo.packageName != null
                                && editorInfo.packageName.equals(lastFieldPackageName)))) {
            // Show the fillBar, always visible if it's a password field and allowed.
            showBar();
        } else {
            // if there's no field active, or the input is inappropriate, don't show
            hideBar();
        }
    }

    /**
     * Posts an update to show/hide the bar.
     */
    private void postVisibilityUpdate(final boolean stateChanged) {
        if (handler == null) {
            // not attached, or released
            return;
        }
        // Moves the view changes off the binder thread onto the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyVisibilityChanged(stateChanged);
            }
        });
    }

    // verify the signature of the bound package
    @SuppressLint("PackageManagerGetSignatures")
    private boolean isSignatureValid(String packageName) {
        try {
            Signature[] sig = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // Exactly one signer is required; zero or several reject the package.
            if (sig.length != 1) {
                Log.e(TAG, "Multiple signatures attached to " + PASSWORD_KEEPER);
                return false;
            }
            // Accepts only when this signature's hashCode equals the fixed constant.
            // NameNotFoundException also rejects.
            int hash = sig[0].hashCode();
            if (hash == -944903341) {
                return true;
            }
            Log.e(TAG, "Signature " + Integer.toHexString(hash) + " does not match "
                    + Integer.toHexString(-944903341));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException: " + e);
        }
        return false;
    }

    /**
     * Binds to Vault, or refreshes the bar if already bound, for a new input session.
     */
    public void onInputStarted(EditorInfo editorInfo, boolean addDisabled) {
        if (handler == null) {
            // attach hasn't been called
            return;
        }
        // cancel a pending disconnect
        handler.removeCallbacks(disconnectRunnable);
        // Stored first so computeFormFillAllowed and a later onServiceConnected see the new field.
        this.editorInfo = editorInfo;
        this.addDisabled = addDisabled;
        if (barView != null) {
            barView.setAddEnabled(!addDisabled);
        }
        // Already bound: asks again for this package and always notifies, so the listener hears
        // start or end for the new field.
        if (bound) {
            formFillAllowed = computeFormFillAllowed();
            notifyVisibilityChanged(true);
        } else if (serviceAvailable) {
            // formFillAllowed is set once the service connects
            formFillAllowed = false;
            long now = SystemClock.uptimeMillis();
            // Allows at most one bind attempt per 60 s of uptime, even when the bind failed.
            // Example: an attempt at 10 000 ms blocks retries until now reaches 70 000 ms.
            // lookupService and release() reset it to 0 so the next call tries at once.
            if (lastConnectAttempt + 60000 > now) {
                Logger2.debug(TAG, "Suppressed reconnect too soon after last attempt.");
            } else {
                Logger2.debug(TAG, "connecting using intent action " + connectAction);
                Intent bindIntent = new Intent();
                if (connectAction != null) {
                    bindIntent.setAction(connectAction);
                }
                bindIntent.setComponent(PASSWORD_KEEPER_SERVICE);
                lastConnectAttempt = now;
                // bound only records that bindService returned true. vaultService stays null until
                // onServiceConnected.
                if (context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    bound = true;
                    Logger2.debug(TAG, "Binding.");
                } else {
                    Log.e(TAG, "Couldn't bind service!");
                }
            }
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            StringBuilder message = new StringBuilder();
            message.append("onInputStarted, mFormFillEnabled=");
            message.append(formFillEnabled);
            if (editorInfo == null) {
                message.append(", no editor info");
            } else {
                message.append(", isVisibleOrMaskedPasswordInputType=");
                message.append(InputTypeUtils.isVisibleOrMaskedPasswordInputType(
                        editorInfo.inputType));
                message.append(", packageName=");
                message.append(editorInfo.packageName);
                message.append(", mFormFillAllowed=");
                message.append(formFillAllowed);
            }
            Log.d(TAG, message.toString());
        }
    }

    /**
     * Asks the service whether Form Fill is allowed for the current editor's package.
     *
     * @return false if Form Fill is disabled, there is no service or editor, or the call fails.
     */
    private boolean computeFormFillAllowed() {
        // Returns false when Form Fill is disabled, when there is no service or editor, or when
        // the call throws.
        if (formFillEnabled && vaultService != null && editorInfo != null) {
            try {
                return vaultService.isFormFillAllowed(editorInfo.packageName);
            } catch (final RemoteException e) {
                Log.e(TAG, "RemoteException: " + e);
            } catch (final RuntimeException e) {
                Log.e(TAG, "RuntimeException: " + e);
            }
        }
        return false;
    }

    /**
     * Recomputes and returns whether Form Fill is allowed.
     */
    public boolean refreshFormFillAllowed() {
        formFillAllowed = computeFormFillAllowed();
        return formFillAllowed;
    }

    /**
     * Remove any pending callbacks and hide the bar.
     * Unbinding from Vault is queued up on a timer.
     */
    public void onInputFinished() {
        if (handler == null) {
            // not attached, or released
            return;
        }
        // Unbinding waits 60 s, so an onInputStarted within that time cancels it and keeps the
        // connection.
        handler.removeCallbacks(longPressRunnable);
        handler.removeCallbacks(disconnectRunnable);
        handler.postDelayed(disconnectRunnable, 60000);
        editorInfo = null;
        // Cleared so isActive() reports false between fields.
        formFillAllowed = false;
        addDisabled = false;
        updateVisibility();
        // Hides the hint first. If the hint now counts as shown, it is dropped and stays gone
        // until resetHintBar.
        if (hintBar != null) {
            hintBar.hideHint();
            if (hintBar.isHintShown()) {
                hintBar = null;
            }
        }
    }

    /**
     * Free resources.  Call this when the service is removed.
     */
    public void release() {
        if (handler != null) {
            // Drops every pending runnable and posted update before the fields below are cleared.
            handler.removeCallbacksAndMessages(null);
        }
        // Must run before context is cleared, because unbinding uses it.
        disconnectService();
        if (packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        // Lets the first onInputStarted after the next attach bind at once.
        lastConnectAttempt = 0;
        passwordSource = null;
        barView = null;
        keyboardCallback = null;
        context = null;
        handler = null;
    }

    // Unbinds from the service, clears its state and hides the bar.
    private void disconnectService() {
        Logger2.debug(TAG, "disconnecting");
        // Cleared even when not bound. The service, state and record name are reset only if a
        // binding existed.
        formFillEnabled = false;
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
            vaultService = null;
            state = AutoFillIntegrator.AutoFillState.STATE_NONE;
            recordName = null;
        }
        hideBar();
    }

    // ServiceConnection to Vault
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        /**
         * Checks the service's signature and registers this bar as its callback.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final String packageName = name.getPackageName();
            // A rejected package is unbound through disconnectService, and vaultService stays
            // null.
            if (isSignatureValid(packageName)) {
                vaultService = IPasswordKeeperService.IPasswordKeeperServiceStub.asInterface(service);
            } else {
                Log.e(TAG, "Package " + packageName + " failed name/signature check.");
                disconnectService();
                return;
            }
            Logger2.debug(TAG, "Attached to service.");
            if (vaultService == null) {
                return;
            }
            try {
                vaultService.registerCallback(AutoFillBar.this);
                // ServiceConnection callbacks arrive on the main thread, so the view is updated
                // directly here.
                notifyVisibilityChanged(true);
                // Stays false while connected; onServiceDisconnected sets it back to true.
                AutoFillIntegrator.setEnabled(false);
            } catch (RemoteException e) {
                Log.e(TAG, "Exception connecting to service: " + e);
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException: " + e);
            }

        }

        /**
         * Clears resources associated with the service, namely vaultService.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the same state as disconnectService without calling unbindService. It also
            // cancels a pending disconnect, so the next onInputStarted binds again.
            vaultService = null;
            bound = false;
            handler.removeCallbacks(disconnectRunnable);
            formFillEnabled = false;
            state = AutoFillIntegrator.AutoFillState.STATE_NONE;
            recordName = null;
            AutoFillIntegrator.setEnabled(true);
            hideBar();
            Log.w(TAG, "Disconnected from service.");
        }
    };

    // reports changes of the bar's visibility to the service
    @Override
    public void onBarVisibilityChanged(View changedView, int visibility) {
        if (vaultService != null) {
            // Tells the service only about changes: lastReportedShown suppresses repeats. The hint
            // follows the bar's visibility.
            boolean viewShowing = barView.isShown();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "viewVisibilityChanged(" + changedView + ", " + visibility
                        + "), viewShowing=" + viewShowing + ", last reported shown="
                        + lastReportedShown);
            }
            try {
                if (viewShowing != lastReportedShown) {
                    if (viewShowing) {
                        Logger2.debug(TAG, "calling uiShown()");
                        vaultService.notifyUiShown();
                        if (hintBar != null) {
                            hintBar.showHint(barView);
                        }
                    } else {
                        Logger2.debug(TAG, "calling uiHidden()");
                        vaultService.notifyUiHidden();
                        if (hintBar != null) {
                            hintBar.hideHint();
                        }
                    }
                    lastReportedShown = viewShowing;
                }
            } catch (RemoteException e) {
                // If we fail to send a "UI shown" event to Vault, infer that it failed to receive.
                Log.e(TAG, "Exception informing Vault of UI "
                        + (viewShowing ? "shown" : "hidden") + ": " + e);
                // Recorded as hidden, so the next time the bar is shown it is reported again.
                lastReportedShown = false;
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException: " + e);
            }
        }
    }

    // for debugging
    public String describeState() {
        // Debug dump. barView is read without a check, so call it only while attached.
        StringBuilder message = new StringBuilder();
        message.append("Current AutoFillBar state:");
        if (editorInfo == null) {
            message.append("\n mEditorInfo=null");
        } else {
            message.append("\n mEditorInfo.inputType=");
            message.append(editorInfo.inputType);
            message.append("\n mEditorInfo.packageName=");
            message.append(editorInfo.packageName);
        }
        message.append("\n service available=");
        message.append(serviceAvailable);
        message.append("\n service connected=");
        message.append(vaultService != null);
        message.append("\n mFormFillEnabled=");
        message.append(formFillEnabled);
        message.append("\n mIconState=");
        message.append(state.name());
        message.append("\n mRecordName=");
        message.append(recordName);
        message.append("\n view visibility=");
        message.append(barView.getVisibility());
        return message.toString();
    }

    /**
     * Sets serviceAvailable based on whether the service exists and is enabled.
     * Finds an alternate service intent action if it exists, or null to fall back to default.
     */
    private void lookupService() {
        {
            try {
                // The service counts as available only when the component is installed and
                // enabled.
                ServiceInfo info = context.getPackageManager()
                        .getServiceInfo(PASSWORD_KEEPER_SERVICE, 0);
                serviceAvailable = info != null && info.enabled;
            } catch (PackageManager.NameNotFoundException e) {
                Logger2.debug(TAG, "Vault ImeService not found.");
                serviceAvailable = false;
            }
        }
        if (serviceAvailable) {
            // clear the last connect attempt so it lets the next onInputStarted() try to bind it
            lastConnectAttempt = 0;
            // Uses the first action in serviceActions that resolves to PASSWORD_KEEPER_SERVICE,
            // skipping resolutions to any other component. If none match, it stays null and
            // binding uses the component alone.
            connectAction = null;
            for (String action : serviceActions) {
                Intent intent = new Intent(action);
                for (ResolveInfo r : context.getPackageManager().queryIntentServices(intent, 0)) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Found ResolveInfo for action " + action + ", ResolveInfo: " + r
                                + ", ServiceInfo: " + r.serviceInfo);
                    }
                    if (r.serviceInfo == null || !PASSWORD_KEEPER_SERVICE.equals(
                            new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name))) {
                        Log.w(TAG, "Unexpected handler for " + action + ": " + r);
                        continue;
                    }
                    connectAction = action;
                    return;
                }
            }
        }
    }

    /**
     * Replaces the hint with a fresh one.  Does nothing if not attached.
     */
    public void resetHintBar() {
        // Does nothing after release(), since context is null then.
        if (context != null) {
            if (hintBar != null) {
                hintBar.hideHint();
            }
            // The new hint replaces the old one, even if that one has already been shown.
            hintBar = new PasswordKeeperHintBar(context);
        }
    }

    @Override
    public int getKeyCode() {
        return -37;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void hide() {
        // Counted only on a real change: hiding a hidden bar, or showing a visible one, adds
        // nothing.
        if (isShown()) {
            telemetry.getSessionTracker()
                    .recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_PASSWORD_KEEPER_BUTTON_HIDDEN_COUNT);
        }
        hideBar();
    }

    @Override
    public void show() {
        if (!isShown()) {
            telemetry.getSessionTracker()
                    .recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_PASSWORD_KEEPER_BUTTON_INVOKED_COUNT);
        }
        showBar();
    }

    @Override
    public boolean isShown() {
        return barView != null && barView.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isActive() {
        // True when the service allowed Form Fill for the current field's package, whether or not
        // the bar is visible.
        return formFillAllowed;
    }

    @Override
    public void onKeyReleased(Key key) {
        // Not used
    }

}
