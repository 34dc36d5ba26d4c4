package com.garrobex.inputmethod.keyboard.autofillintegration;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;

import com.garrobex.inputmethod.annotations.UsedForTesting;
import com.garrobex.inputmethod.keyboard.autofillintegration.passwordkeeper2.AutoFillBar;
import com.garrobex.inputmethod.keyboard.autofillintegration.passwordkeeper.PasswordKeeperBar;
import com.garrobex.inputmethod.keyboard.inputboard.InputBoardItem;

import java.util.List;

/**
 * This class is a generic interface to the PasswordKeeper and AutoFill hint bars. It forwards
 * the input method lifecycle events to whichever delegate is available.
 */
public final class AutoFillIntegrator implements InputBoardItem {

    /**
     * This interface is used to obtain a label for the autofill entry.
     */
    public interface AutoFillLabelProvider {
        /**
         * This method is called to obtain a label for the autofill entry
         * @return the label
         */
        String getLabel();
    }

    /**
     * This interface is used to report when a session starts or terminates.
     */
    public interface AutoFillSessionListener {
        void onSessionStart();
        void onSessionEnd();
    }

    /**
     * release() clears both delegates before detection assigns one, so at most one delegate is
     * non-null at a time.
     */
    private PasswordKeeperBar passwordKeeperDelegate;
    private boolean passwordKeeperAvailable;
    private boolean autoFillAvailable;
    private AutoFillBar autoFillDelegate;
    private static AutoFillIntegrator instance;
    private static boolean enabledFlag = true;

    public enum AutoFillState {
        STATE_NONE,
        STATE_LOCKED,
        STATE_SELECT,
        STATE_RECORD,
        STATE_LOCKED_FP_READY,
        STATE_LOCKED_FP_CORRECT,
        STATE_LOCKED_FP_INCORRECT
    }

    /**
     * The context is used only when the instance is first created. Later calls return the existing
     * instance and ignore their argument.
     */
    public static AutoFillIntegrator getInstance(Context context) {
        if (instance == null) {
            instance = new AutoFillIntegrator(context);
        }
        return instance;
    }

    /**
     * After release the instance is dropped, so the next getInstance detects services again.
     */
    public static void releaseInstance() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    private AutoFillIntegrator(Context context) {
        detectServices(context);
    }

    private void detectServices(Context context) {
        // release() drops any previous delegate and resets the static enabled flag to true on
        // every detection.
        release();

        // Both flags are cleared so that a service disabled since the last detection is no longer
        // used.
        autoFillAvailable = false;
        passwordKeeperAvailable = false;

        // Check for the presence of Password Keeper service
        final AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // FEEDBACK_ALL_MASK lists enabled services of every feedback type.
        final List<AccessibilityServiceInfo> serviceList = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        if (serviceList != null) {
            for (final AccessibilityServiceInfo serviceInfo : serviceList) {
                // This is a substring match on the service id. Several matching services simply
                // set the flag again.
                if (serviceInfo.getId().contains("com.garrobex.passwordkeeper")) {
                    passwordKeeperAvailable = true;
                }
            }
        }

        // AutoFill takes precedence over Password Keeper, and only one delegate is obtained.
        if (autoFillAvailable) {
            autoFillDelegate = AutoFillBar.getInstance();
        } else if (passwordKeeperAvailable) {
            Log.d("AutoFillIntegrator", "PasswordKeeper available");
            passwordKeeperDelegate = PasswordKeeperBar.getInstance();
        }
    }

    /**
     * This method detects the available services and attaches the active delegate for a new session.
     *
     * @param context not null
     * @param keyboardViewContainer view that contains the keyboard views
     * @param labelProvider supplied label provider, or null
     * @param sessionListener listener for session events, such as start/end
     * @param binder to request hiding from the window manager
     */
    public void initSession(
            final Context context,
            final View keyboardViewContainer,
            final AutoFillLabelProvider labelProvider,
            final AutoFillSessionListener sessionListener,
            IBinder binder) {

        // Services are detected again for each session, so a service enabled or disabled since the
        // last session takes effect here. The old delegate is released first.
        detectServices(context);

        // Every forwarding method follows this order: AutoFill if flagged and present, else
        // Password Keeper, else nothing.
        if (autoFillAvailable && autoFillDelegate != null) {
            autoFillDelegate.attach(
                    context,
                    keyboardViewContainer,
                    labelProvider,
                    sessionListener,
                    binder
            );
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            Log.d("AutoFillIntegrator", "PK    : init()");
            passwordKeeperDelegate.attach(
                    context,
                    keyboardViewContainer,
                    labelProvider,
                    sessionListener,
                    binder
            );
        }
    }

    /**
     * This method releases resources and must be called when the session ends.
     */
    public void release() {
        if (autoFillDelegate != null) {
            autoFillDelegate.release();
            autoFillDelegate = null;
        }
        if (passwordKeeperDelegate != null) {
            passwordKeeperDelegate.release();
            passwordKeeperDelegate = null;
        }

        // Reset the enabled flag
        setEnabled(true);
    }

    /**
     * This method must be called by the keyboard editor, when an input starts.
     * @param editorInfo info of the started input
     * @param restarting whether the input is restarting
     */
    public void onStartInput(EditorInfo editorInfo, boolean restarting) {
        if (autoFillAvailable && autoFillDelegate != null) {
            autoFillDelegate.onInputStarted(editorInfo, restarting);
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            passwordKeeperDelegate.onInputStarted(editorInfo, restarting);
        }
    }

    /**
     * This method must be called by the keyboard editor, when an input finishes.
     */
    public void onFinishInput() {
        if (autoFillAvailable && autoFillDelegate != null) {
            autoFillDelegate.onInputFinished();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            passwordKeeperDelegate.onInputFinished();
        }
    }

    public void onHideWindow() {
        if (autoFillAvailable && autoFillDelegate != null) {
            autoFillDelegate.toggleFormFillVisibility();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            passwordKeeperDelegate.toggleVisibility();
        }
    }

    public void onShowWindow() {
        if (autoFillAvailable && autoFillDelegate != null) {
            autoFillDelegate.updateVisibility();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            passwordKeeperDelegate.updateVisibility();
        }
    }

    /**
     * This method must be called by the editor when the window is hidden.
     */
    public void onWindowHidden() {
        if (autoFillAvailable && autoFillDelegate != null) {
            autoFillDelegate.resetHintBar();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            passwordKeeperDelegate.recreateHintBar();
        }
    }

    @Override
    public void refresh() {
        if (autoFillAvailable && autoFillDelegate != null) {
            autoFillDelegate.refresh();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            passwordKeeperDelegate.refresh();
        }
    }

    @Override
    public void hide() {
        if (autoFillAvailable && autoFillDelegate != null) {
            autoFillDelegate.hide();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            passwordKeeperDelegate.hide();
        }
    }

    @Override
    public void show() {
        if (autoFillAvailable && autoFillDelegate != null) {
            autoFillDelegate.show();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            passwordKeeperDelegate.show();
        }
    }

    /**
     * Returns null when no delegate is active.
     */
    public String dump() {
        String state = null;
        if (autoFillAvailable && autoFillDelegate != null) {
            state = autoFillDelegate.describeState();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            state = passwordKeeperDelegate.getDebugState();
            Log.d("AutoFillIntegrator", "PK    : dump() {" + state + "}");
        }
        return state;
    }

    @Override
    public boolean isShown() {
        if (autoFillAvailable && autoFillDelegate != null) {
            return autoFillDelegate.isShown();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            return passwordKeeperDelegate.isShown();
        }
        // Without an active delegate, isShown, isActive, isFillable, isAddable and isRecording all
        // return false.
        return false;
    }

    @Override
    public boolean isActive() {
        if (autoFillAvailable && autoFillDelegate != null) {
            return autoFillDelegate.isActive();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            return passwordKeeperDelegate.isActive();
        }
        return false;
    }

    /**
     * Returns whether the fill function is available
     * @return true if available
     */
    public boolean isFillable() {
        if (autoFillAvailable && autoFillDelegate != null) {
            return autoFillDelegate.refreshFormFillAllowed();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            return passwordKeeperDelegate.refreshFormFillAllowed();
        }
        return false;
    }

    /**
     * Returns whether the add (+) function is available
     *
     * @return true if available
     */
    public boolean isAddable() {
        // "Addable" is the delegate's bar-shown state.
        if (autoFillAvailable && autoFillDelegate != null) {
            return autoFillDelegate.isBarShown();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            return passwordKeeperDelegate.isBarShown();
        }
        return false;
    }

    /**
     * Returns whether recording is enabled
     *
     * @return true if available
     */
    public boolean isRecording() {
        // "Recording" is the delegate's unlocked state.
        if (autoFillAvailable && autoFillDelegate != null) {
            return autoFillDelegate.isIdleState();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            return passwordKeeperDelegate.isStateUnlocked();
        }
        return false;
    }

    /**
     * This is package-private so tests can read the detection result.
     */
    @UsedForTesting
    boolean isPasswordKeeperAvailable() {
        return passwordKeeperAvailable;
    }

    /**
     * Returns whether a delegate is available.
     *
     * @return true if available
     */
    public boolean isAvailable() {
        return (autoFillAvailable && autoFillDelegate != null) || (passwordKeeperAvailable && passwordKeeperDelegate != null);
    }

    /**
     * Returns the active delegate between null, AutoFill, or PasswordKeeper
     * @return delegate
     */
    public InputBoardItem getActiveDelegate() {
        if (autoFillAvailable && autoFillDelegate != null) {
            return autoFillDelegate;
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            return passwordKeeperDelegate;
        }
        return null;
    }

    /**
     * Gets the bar height of the active delegate
     * @return bar height, or 0 without a delegate
     */
    public int getBarHeight() {
        int barHeight = 0;
        if (autoFillAvailable && autoFillDelegate != null) {
            barHeight = autoFillDelegate.getBarHeight();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            barHeight = passwordKeeperDelegate.getBarHeight();
        }
        return barHeight;
    }

    /**
     * Gets the label of the active field to fill
     *
     * @return label text
     */
    public String getFillLabel() {
        String label = null;
        if (autoFillAvailable && autoFillDelegate != null) {
            label = autoFillDelegate.getRecordName();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            label = passwordKeeperDelegate.getFillLabel();
        }
        return label;
    }

    @Override
    public int getKeyCode() {
        // Returns -1 when no delegate is active.
        int keyCode = -1;
        if (autoFillAvailable && autoFillDelegate != null) {
            keyCode = autoFillDelegate.getKeyCode();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            keyCode = passwordKeeperDelegate.getKeyCode();
        }
        return keyCode;
    }

    AutoFillState getState(){
        // STATE_NONE is returned without a delegate. BarView draws the locked icon for it.
        AutoFillState state = AutoFillState.STATE_NONE;
        if (autoFillAvailable && autoFillDelegate != null) {
            state = autoFillDelegate.getState();
        } else if (passwordKeeperAvailable && passwordKeeperDelegate != null) {
            state = passwordKeeperDelegate.getState();
        }
        return state;
    }

    /**
     * This is a static flag shared by all callers, and every release() sets it back to true.
     */
    public static void setEnabled(boolean enabled) {
        enabledFlag = enabled;
    }

    public static boolean isEnabled() {
        return enabledFlag;
    }
}
