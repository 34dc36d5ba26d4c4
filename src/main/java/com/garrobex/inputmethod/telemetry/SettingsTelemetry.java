package com.garrobex.inputmethod.telemetry;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrobex.inputmethod.core.utils.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Watches for preference changes and reports them to telemetry backend.
 * This also handles checking values against a whitelist in the interest of privacy.
 */
public class SettingsTelemetry {
    private KeyboardTelemetry telemetry;
    private SharedPreferences prefs;
    /**
     * Held in a field because SharedPreferences does not keep a strong reference to its listeners.
     * Without this, the listener could be garbage-collected and stop firing.
     */
    PreferenceChangeListener listener = new PreferenceChangeListener();
    private Map<String, ?> liveValues;
    private Set<String> whitelist;
    /**
     * Kept separate from liveValues, which the listener mutates, so that reportState() still shows
     * the values at construction.
     */
    private Map<String, ?> initialValues;

    public SettingsTelemetry(KeyboardTelemetry telemetry, Set<String> whitelist) {
        this.telemetry = telemetry;
        prefs = PreferenceManager.getDefaultSharedPreferences(telemetry.getContext());
        liveValues = prefs.getAll();
        this.whitelist = whitelist;

        // copy of the values before any changes have been made, reported as the initial state
        initialValues = new HashMap<String, Object>(liveValues);
    }

    /**
     * Listens for changes to {@link SharedPreferences} and reports them to telemetry.
     * This requires this instance to be attached via {@link #register()},
     * and will unregister when {@link #unregister()} is called.
     */
    class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        @SuppressWarnings("unchecked")
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // newValue is null when the key was removed.
            Object newValue = prefs.getAll().get(key);
            Object oldValue = liveValues.get(key);

            Logger2.debug("SharedPrefsTelemetry", "change " + key + " = " + oldValue + " -> " + newValue);
            ((Map<String, Object>) liveValues).put(key, newValue);
            reportChange(key, oldValue, newValue);
        }
    }

    void reportChange(String key, Object oldValue, Object newValue) {
        Map<String, Object> props = new HashMap<>();

        oldValue = sanitizeValue(key, oldValue);
        newValue = sanitizeValue(key, newValue);

        props.put("key", key);
        props.put("old-value", oldValue);
        props.put("new-value", newValue);
        // The type is taken from the sanitized value. A non-whitelisted Set or a removed key
        // therefore reports "String", because of the placeholder.
        props.put("type", typeName(newValue));

        telemetry.logEvent("settings", "changed", props);
    }

    public void register() {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregister() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Captures the initial state of the settings when this instance is constructed
     * and reports that to telemetry backend.
     */
    public void reportState() {
        Map<String, ?> map = withTypes(initialValues);
        telemetry.logEvent("settings", "state", map);
        Log.d("SharedPrefsTelemetry", "state: " + map);
    }


    /**
     * Hides data that isn't on the whitelist.  Whitelist is required for every value that isn't
     * a {@link Boolean}, {@link Float}, {@link Integer} or {@link Long}.
     * @param value the value to possibly include
     * @return a safe log-able value
     */
    Object sanitizeValue(String key, Object value) {
        // A null key, which can come from a change event, passes through unchanged here.
        if (key == null || key.length() == 0) {
            // no key to check against the whitelist
            return value;
        }

        if (value instanceof Boolean || value instanceof Float || value instanceof Integer
                || value instanceof Long) {
            // primitives aren't controversial no matter what key they're associated with
            return value;
        } else if (!whitelist.contains(key)) {
            return "[NOT_WHITELISTED]";
        }

        return value;
    }

    public Map<String, ?> withTypes(Map<String, ?> map) {
        Map<String, Object> result = new HashMap<String, Object>(map);
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // if the value isn't safe, replace with a placeholder
            result.put(entry.getKey(), sanitizeValue(entry.getKey(), entry.getValue()));

            // also record the data type of each value
            result.put(entry.getKey() + "_type", typeName(entry.getValue()));
        }
        return result;
    }

    String typeName(Object value) {
        if (value instanceof Boolean)
            return "boolean";
        else if (value instanceof Float)
            return "float";
        else if (value instanceof Integer)
            return "int";
        else if (value instanceof Long)
            return "long";
        else if (value instanceof String)
            return "String";
        else if (value instanceof Set)
            return "Set";
        else
            return "UNKNOWN";
    }
}
