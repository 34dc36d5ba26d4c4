/*
 * Detects, once when the class loads, whether input device 0 exists and what keypad it has, then
 * answers keyboard questions from the static fields it filled and from runtime state. The static
 * block reads the keypad language and type from system properties by reflection. For alphabetic
 * devices it falls back to the device name and a default type. It also searches all input devices
 * for a touchpad with one fixed descriptor and records that device's id and resolution. Later
 * calls combine these cached results with forcePkbMode, the forceFlag and keyboardOverride
 * setters, the current Configuration and the keyboard controller's mapped mode.
 */
package com.garrobex.inputmethod.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;

import com.garrobex.inputmethod.annotations.UsedForTesting;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.keyboard.KeyboardController;

import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * Detects the physical keyboard and the touch keypad of the device.
 */
public final class KeyboardDetector {
    private static final String logTag = "ad";

    private static final HashSet<String> knownDescriptors = new HashSet<String>(){
    };

    /**
     * Stays "qwerty" unless detection finds one of qwerty, azerty or qwertz.
     */
    private static String keypadLayout = "qwerty";
    /**
     * Kept as "none" only when device 0 is absent; once device 0 exists, detectKeypad sets the
     * detected type or "unknown".
     */
    private static String keypadType = "none";
    private static boolean keyboardOverride;
    private static boolean forceFlag;
    /**
     * 0 follows detection, 1 forces the built-in keypad on, and any other value makes
     * isHardKeyboardShown return false.
     */
    private static int forcePkbMode = 0;
    private static boolean capsLock;
    private static int pkbKeyCode = 61216;
    /**
     * Device id of the touch keypad, or -1 when none was found; hasTouchKeypad tests for -1.
     */
    private static int touchKeypadIndex = -1;
    /**
     * Set to -1 by detectKeypad when device 0 exists but no touch keypad was found, and left at 0
     * when device 0 is absent.
     */
    private static float touchResolution;

    /**
     * True only when BuildUtils.isDalvik() returns true and input device 0 exists; fixed once the
     * class has loaded.
     */
    private static final boolean hasHardwareKeyboard;

    static {
        // Static initializers run in textual order, so the defaults declared above are assigned
        // before this block, and the values detectKeypad writes are not overwritten afterwards.
        InputDevice hardDevice = BuildUtils.isDalvik() ? InputDevice.getDevice(0) : null;
        hasHardwareKeyboard = hardDevice != null;
        detectKeypad(hardDevice);
    }

    private KeyboardDetector() {
    }

    public static boolean hasHardwareKeyboard() {
        return hasHardwareKeyboard;
    }

    public static int getTouchKeypadIndex() {
        return touchKeypadIndex;
    }

    /**
     * Matches the event's source device against the id saved by detectKeypad, and also requires
     * device 0 to exist.
     */
    public static boolean isFromTouchKeypad(MotionEvent event) {
        return hasHardwareKeyboard() && event.getDeviceId() == getTouchKeypadIndex();
    }

    public static boolean hasTouchKeypad() {
        return touchKeypadIndex != -1;
    }

    public static float getTouchResolution() {
        return touchResolution;
    }

    public static boolean hasAlphabeticKeyboard() {
        // Id 0, the device read at class load, is skipped, so this looks only for some other
        // alphabetic keyboard; it logs and returns on the first one found.
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int id = 0; id < deviceIds.length; id++) {
            InputDevice dev = deviceIds[id] == 0 ? null : InputDevice.getDevice(deviceIds[id]);
            if (dev != null && dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                Logger2.debug(logTag, "Alphabetic keyboard device:\n" + dev.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once from the static block and writes keypadLayout, keypadType, touchKeypadIndex and
     * touchResolution; it does nothing when device 0 is absent.
     */
    private static void detectKeypad(InputDevice hardDevice) {
        if (hardDevice == null) {
            return;
        }

        String variantName = null;
        String keypad = null;
        String keypadlanguage;
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection; get
            // is static, so the receiver passed to invoke is ignored.
            Class sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("get", String.class);
            // The ro.hwf property is read first, and the ro.product one only when the first is
            // null or empty.
            keypadlanguage = (String) get.invoke(sp, "ro.hwf.keypadlanguage");
            if (keypadlanguage == null || keypadlanguage.isEmpty()) {
                keypadlanguage = (String) get.invoke(sp, "ro.product.keypadlanguage");
            }
            if (keypadlanguage != null) {
                // The variant is the text after the first space, e.g. "en qwertz" gives "qwertz";
                // a value with no space, or a space at the end, leaves it null.
                int i = keypadlanguage.indexOf(' ');
                if (i >= 0 && i+1 < keypadlanguage.length()) {
                    variantName = keypadlanguage.substring(i + 1);
                }
            }
            Logger2.debug(
                    logTag, "Read keypadlanguage: " + keypadlanguage + "variantName: " + variantName);
            keypad = (String) get.invoke(sp, "ro.hwf.keypadtype");
            if (keypad == null || keypad.isEmpty()) {
                keypad = (String) get.invoke(sp, "ro.product.keypadtype");
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure leaves variantName and keypad null, so the device-based
            // fallback in the finally block decides them; the descriptor check here only logs.
            Logger2.error(logTag, "Exception trying to read SystemProperties: " + e.toString());
            // This is a reduced keyboard.
            if (hardDevice.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC &&
                    hardDevice.getDescriptor().equals("485d69228e24f5e46da1598745890b214130dbc4")) {
                Logger2.debug(
                        logTag, "Reduced keyboard device:\n" + hardDevice.toString());
            }
        } finally {
            // Runs whether or not reflection failed; for a device that is not alphabetic, both
            // values stay as read.
            if (hardDevice.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                if (variantName == null) {
                    String devName = hardDevice.getName();
                    Logger2.info(logTag, "Use device to decide keypad: " + devName);
                    // Only the name suffix is checked, e.g. a name ending in "azerty_keypad" gives
                    // "azerty"; other names leave variantName null.
                    if (devName.endsWith("qwerty_keypad")) {
                        variantName = "qwerty";
                    } else if (devName.endsWith("qwertz_keypad")) {
                        variantName = "qwertz";
                    } else if (devName.endsWith("azerty_keypad")) {
                        variantName = "azerty";
                    }
                }
                if (keypad == null || keypad.isEmpty()) {
                    // Default type for an alphabetic device whose properties gave none.
                    keypad = "4 4row";
                }
            }
        }
        Logger2.debug(
                logTag, "keypadlanguage: variantName: " + variantName + ", keypad: " + keypad);

        // Any other variant, including null, keeps the "qwerty" default.
        if (variantName != null && variantName.matches("(qwerty|azerty|qwertz)")) {
            keypadLayout = variantName;
        }

        // A null or empty type becomes "unknown", which tells it apart from "none", meaning no
        // device 0.
        if (keypad != null && !keypad.isEmpty()) {
            keypadType = keypad;
        } else {
            keypadType = "unknown";
        }

        int[] deviceIds;
        if (BuildUtils.isDalvik()) {
            deviceIds = InputDevice.getDeviceIds();
        } else {
            deviceIds = new int[0];
        }
        int touchIndex = -1;
        float res = -1.0f;
        for (int id = 0; id < deviceIds.length; id++) {
            InputDevice dev = InputDevice.getDevice(deviceIds[id]);

            // Sources form a bit set shared by several classes, so the full SOURCE_TOUCHPAD mask
            // is compared rather than any overlapping bit.
            if (dev != null && (dev.getSources() & InputDevice.SOURCE_TOUCHPAD) ==
                    InputDevice.SOURCE_TOUCHPAD) {

                final String keypadTouchDeviceDescriptor = "954faadc99bb5a7c1d0537b923e0490c90b47e98";
                // Only the touchpad with this one fixed descriptor counts as the touch keypad.
                if (dev.getDescriptor().equals(keypadTouchDeviceDescriptor)) {
                    Logger2.debug(logTag, "Touch keypad device:\n" + dev.toString());
                    final InputDevice.MotionRange xR = dev.getMotionRange(MotionEvent.AXIS_X);
                    final InputDevice.MotionRange yR = dev.getMotionRange(MotionEvent.AXIS_Y);
                    if (xR != null && yR != null) {
                        touchIndex = deviceIds[id];
                        // Averages the X and Y resolutions and scales the result by 0.15875, e.g.
                        // resolutions 10 and 12 give (10 + 12) * 0.15875 / 2 = 1.74625.
                        res = (xR.getResolution() + yR.getResolution()) * 0.15875f / 2.0f;
                    } else {
                        Logger2.error(
                                logTag, "Expected both X and Y motion ranges. Skip touch keypad initialization.");
                    }
                    // Stops at the first matching device even when its ranges were missing, and in
                    // that case the id and resolution stay at -1.
                    break;
                }
            }
        }
        // Both fields are written only here, after the search, so a failed search sets both to -1.
        touchKeypadIndex = touchIndex;
        touchResolution = res;
    }

    public static String getKeypadLayout() {
        return keypadLayout;
    }

    public static String getKeypadType() {
        return keypadType;
    }

    public static KeyCharacterMap getKeyCharacterMap() {
        if (!hasHardwareKeyboard()) {
            return null;
        }
        // Looks up device 0 again at call time and returns null when it is no longer present, so
        // callers must handle null.
        InputDevice dev = InputDevice.getDevice(0);
        if (dev == null) {
            return null;
        }
        return dev.getKeyCharacterMap();
    }

    /**
     * Returns {@code true} if a hardware keyboard is currently connected and online.
     *
     * @param context An Android context that can be used to access resources
     */
    public static boolean isHardKeyboardShown(final Context context) {
        // A nonzero forcePkbMode decides alone: 1 gives true, and for example 2 gives false. With
        // mode 0 the result needs device 0, plus either a null context or a configuration that
        // does not report the hard keyboard as hidden.
        return forcePkbMode != 0
                ? isForcePkbMode()
                : (hasHardwareKeyboard()
                && (context == null
                    || context.getResources().getConfiguration().hardKeyboardHidden !=
                        Configuration.HARDKEYBOARDHIDDEN_YES));
    }

    /**
     * Returns {@code true} if a hardware keyboard is currently connected and online and of the type
     * pure hardware keyboard.
     *
     * @param context An Android context that can be used to access resources
     */
    public static boolean isHardKeyboardOnly(final Context context) {
        // True when the hard keyboard counts as shown but no input device other than id 0 reports
        // an alphabetic keyboard type.
        return isHardKeyboardShown(context) && !hasAlphabeticKeyboard();
    }

    public static boolean isSoftKeyboardHidden() {
        // True whenever the controller is not in mapped mode.
        return !KeyboardController.getInstance().isMappedMode();
    }

    public static boolean isHardKeyboardWithoutSoft(final Context context) {
        return isHardKeyboardShown(context) && !isSoftKeyboardHidden();
    }

    public static void setForceFlag(boolean b) {
        forceFlag = b;
    }

    public static void setKeyboardOverride(boolean keyboardOverride) {
        KeyboardDetector.keyboardOverride = keyboardOverride;
    }

    public static boolean isKeyboardOverride() {
        return keyboardOverride;
    }

    public static boolean isKnownDescriptor(String descriptor) {
        return knownDescriptors.contains(descriptor);
    }

    public static boolean shouldUseStandardKeyboard() {
        // Either the flag set through setForceFlag or a controller outside mapped mode selects the
        // standard keyboard.
        return forceFlag || isSoftKeyboardHidden();
    }

    public static boolean isBlackberryDevice() {
        // Matches fixed Build.BRAND and Build.DEVICE strings; the second device name matches under
        // any brand.
        return ("blackberry".equals(Build.BRAND) && "bbb100".equals(Build.DEVICE)) ||
                "venice".equals(Build.DEVICE);
    }

    public static boolean hasPkbKeyLayout() {
        // Force mode 1 reports the layout without reading a key map; any other mode falls through
        // to the check on device 0.
        if (isForcePkbMode()) {
            return true;
        }

        KeyCharacterMap keyCharacterMap = getKeyCharacterMap();
        // No hardware keyboard, or no device 0 at call time, means no layout.
        if (keyCharacterMap == null) {
            return false;
        }

        // The layout is recognised by the character that key code 68 with meta state 80 produces.
        return keyCharacterMap.get(68, 80) == pkbKeyCode;
    }


    /** Set by the caps-lock keys; the service reads it as its caps mode. */
    public static void setCapsLock(boolean locked) {
        capsLock = locked;
    }

    public static boolean isCapsLock() {
        return capsLock;
    }

    /** Hardware keys cycle through their alternates on a keyboard with the built-in key layout. */
    public static boolean supportsKeyCycling() {
        return hasPkbKeyLayout();
    }

    /** Space in an email field types '@' and then '.' while a hardware keyboard is in use. */
    public static boolean isSmartSpaceEnabled(final Context context) {
        return isHardKeyboardShown(context);
    }

    public static boolean isAutoCorrectEnabled(final Context context) {
        // The context is not used; the value comes from the current settings snapshot.
        return SettingsManager.getInstance().getCurrent().autoCorrectionEnabled;
    }

    public static boolean isBeforeMarshmallow() {
        // M is API level 23.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    @UsedForTesting
    public static void setForcePkbMode(int mode) {
        // Takes the same values as forcePkbMode; 0 restores detection.
        forcePkbMode = mode;
    }

    public static boolean isForcePkbMode() {
        return 1 == forcePkbMode;
    }
}
