/*
 * Builds structured keyboard telemetry events and sends them through the DDT client, tagged with
 * this app's package and version name. Most log methods put their values into a map and pass it to
 * logEvent, which copies each entry onto a StructuredEventBuilder, dispatches it, and then hands
 * the same map to an optional test listener. One shared instance comes from getInstance, which
 * also sets up a SettingsTelemetry watcher over a fixed set of preference keys and reports their
 * state once. Instance fields remember the last subtype, view and page so that change events are
 * logged only on real transitions. A TelemetrySession collects counts that endSession reports and
 * then resets.
 */
package com.garrobex.inputmethod.telemetry;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.ddt.telemetry.ClientInfo;
import com.garrobex.ddt.telemetry.StructuredEventBuilder;
import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.DDT;
import com.garrobex.inputmethod.annotations.UsedForTesting;
import com.garrobex.inputmethod.core.InputSource;
import com.garrobex.inputmethod.core.settings.PrefsNameProvider;
import com.garrobex.inputmethod.core.utils.BuildUtils;
import com.garrobex.inputmethod.core.utils.LocaleUtils;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KeyboardTelemetry {

    static final String TAG = "h";
    /**
     * Shared instance, created lazily under the class lock by getInstance and never cleared.
     */
    private static KeyboardTelemetry sInstance;
    /**
     * Application context when obtained through getInstance; also used to resolve fragment
     * resource names and to look up PrefsNameProvider.
     */
    private final Context context;
    private final ClientInfo clientInfo;
    /**
     * Category attached to later emoji-typed events; it stays null until setEmojiCategory is
     * called, so logEmojiTyped sends a null category before then.
     */
    private String emojiCategory;
    private final SettingsTelemetry prefWatcher;
    /**
     * Locale string of the last subtype reported by onSubtypeChanged, null before the first
     * change, used to suppress repeated reports.
     */
    private String currentSubtype;
    /**
     * Last view and page passed to logViewChanged, compared on each call so that only transitions
     * are logged.
     */
    private ViewType currentView;
    private String currentPage;
    private final TelemetrySession sessionTracker;

    /**
     * Receives each event after it has been dispatched; installed only through setListenerForTest.
     */
    public interface EventListener {
        void onEvent(String category, String action, Map<String, ?> attributes);
    }

    private EventListener listener;

    /**
     * Keyboard views reported by logViewChanged; getLabel gives the string stored in the view and
     * view-prev attributes.
     */
    public enum ViewType {
        ALPHABET("alphabet"),

        /* Telemetry strings are "vkbSymbols" */
        VKB_SYMBOLS("vkbSymbols"),

        EMOJI("emoji"),

        /* Telemetry string is "pkbSymbols" */
        PKB_SYMBOLS("pkbSymbols"),

        UNIFIED_INPUT_MENU("uim");

        private final String label;

        ViewType(final String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }
    }

    /**
     * Preference keys watched by the SettingsTelemetry built in the constructor.
     */
    private static final Set<String> PREF_KEYS = new HashSet<String>() {{
        add("pref_key_preview_popup_dismiss_delay");

        add("pref_currency_key");

        add("emoji_recent_keys");

        add("control_mode");

        // Others.
        add("pref_currency_key");
        add("pref_show_on_keypress_mode");

        // Shake feature for uim access
        add("shake_x_action");
        add("shake_y_action");
        add("shake_z_action");
        add("shake_fallback_action");

        // Slideboard feature
        add("slideboard_numeric_location");
        add("slideboard_quick_phrases_location");

        // audio language input
        add("voice_input_language_list");
    }};

    public KeyboardTelemetry(Context context) {
        this(context, new TelemetrySession());
    }

    public KeyboardTelemetry(Context context, TelemetrySession tracker) {
        this.context = context;
        // Client identity stamped on every event; the version is "err" when the package lookup
        // fails.
        clientInfo = new ClientInfo("com.garrobex.keyboard", getAppVersion(context));
        prefWatcher = new SettingsTelemetry(this, PREF_KEYS);
        // Watching starts as soon as the object is constructed; fini undoes the registration.
        prefWatcher.register();
        sessionTracker = tracker;
    }

    /**
     * Attributes are copied in the map's iteration order, and a null map sends the event with no
     * attributes. Dispatch happens before the listener is called, so the listener still sees an
     * event whose sending failed and was only logged. When the map is null, the listener gets a
     * new empty map rather than null.
     */
    public void logEvent(String category, String action, Map<String, ?> attr) {
        StructuredEventBuilder builder = new StructuredEventBuilder(clientInfo, category, action);
        if (attr != null) {
            for (Map.Entry<String, ?> entry : attr.entrySet()) {
                builder.setAttribute(entry.getKey(), entry.getValue());
            }
        }
        dispatchEvent(builder);
        if (listener != null) {
            if (attr == null) {
                attr = new HashMap<>();
            }
            listener.onEvent(category, action, attr);
        }
    }

    /**
     * Reports a pausing fragment, using its class name as the source, its resource name as the id,
     * and whether it is a PreferenceFragment. Nothing happens when BuildUtils.isJvm returns true.
     * The fragment must be attached to an activity, and its id must be a resource id, because
     * Resources.getResourceName throws Resources.NotFoundException otherwise.
     */
    public static void logFragmentPaused(Fragment fragment) {
        if (BuildUtils.isJvm()) {
            return;
        }

        final KeyboardTelemetry telemetry =
                KeyboardTelemetry.getInstance(fragment.getActivity().getApplicationContext());

        final StructuredEventBuilder builder = new StructuredEventBuilder(
                telemetry.clientInfo, "fragment", "paused");
        builder.setSource(fragment.getClass().getName());
        builder.setAttribute("id",
                telemetry.context.getResources().getResourceName(fragment.getId()));
        builder.setAttribute("PreferenceFragment", fragment instanceof PreferenceFragment);
        telemetry.dispatchEvent(builder);
    }

    /**
     * Same as logFragmentPaused, but with the resumed action.
     */
    public static void logFragmentResumed(Fragment fragment) {
        if (BuildUtils.isJvm()) {
            return;
        }

        final KeyboardTelemetry telemetry =
                KeyboardTelemetry.getInstance(fragment.getActivity().getApplicationContext());

        final StructuredEventBuilder builder = new StructuredEventBuilder(
                telemetry.clientInfo, "fragment", "resumed");
        builder.setSource(fragment.getClass().getName());
        builder.setAttribute("id",
                telemetry.context.getResources().getResourceName(fragment.getId()));
        builder.setAttribute("PreferenceFragment", fragment instanceof PreferenceFragment);
        telemetry.dispatchEvent(builder);
    }

    public Context getContext() {
        return context;
    }

    /**
     * The context must be the application context itself, compared by identity, or
     * IllegalArgumentException is thrown. The first call initializes DDT before building the
     * instance, then has the preference watcher report the current settings once. Later calls
     * return the same instance.
     */
    public synchronized static KeyboardTelemetry getInstance(Context context) {
        if (context != context.getApplicationContext()) {
            throw new IllegalArgumentException("Application context required.");
        }
        if (sInstance == null) {
            DDT.init(context);
            sInstance = new KeyboardTelemetry(context);
            sInstance.prefWatcher.reportState();
        }
        return sInstance;
    }

    public TelemetrySession getSessionTracker() {
        return sessionTracker;
    }

    /**
     * Returns the versionName from the package manager, or "err" if this package cannot be found.
     */
    static String getAppVersion(Context context) {
        String appVersion = "err";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return appVersion;
    }

    @UsedForTesting
    public void fini() {
        prefWatcher.unregister();
    }

    /**
     * Reports a change of input method subtype.
     */
    public void onSubtypeChanged(final InputMethodSubtype subtype) {
        final String subtypeName = LocaleUtils.getLocaleString(subtype);
        // TextUtils.equals treats two nulls as equal. The first real subtype is therefore logged
        // with subtype_old null, while a repeat of the same locale string logs nothing and skips
        // the session tracker.
        if (!TextUtils.equals(subtypeName, currentSubtype)) {
            logEvent("input", "currentInputMethodSubtypeChanged",
                    new HashMap<String, Object>() {{
                        put("subtype", subtypeName);
                        put("subtype_old", currentSubtype);
                    }}
            );
            // The old value has already been copied into the map, because the anonymous map is
            // filled when it is constructed, before this update runs.
            currentSubtype = subtypeName;
            getSessionTracker().recordSubtypeChange(subtype);
        }
    }

    /**
     * Report summary and reset the session counters.
     */
    public void endSession() {
        reportSessionSummary();
    }

    public void logHintStats(String method, final String id, final int fireCount, final int defuseCount) {
        // Counts are sent as decimal strings, so a fireCount of 3 becomes "3"; the caller's method
        // string becomes the event action.
        logEvent("hint", method, new HashMap<String, Object>() {{
                put("id", id);
                put("fireCount", Integer.toString(fireCount));
                put("defuseCount", Integer.toString(defuseCount));
            }}
        );
    }

    public void onStartInput(final EditorInfo attribute, boolean restarting, final InputMethodSubtype subtype) {
        // A restart of the same input keeps the current session running instead of starting a new
        // one.
        if (!restarting) {
            sessionTracker.start(attribute, subtype);
        }
    }

    public void logViewChanged(final ViewType view, final String page) {
        // Logs only when the view or the page differs, and a null page matches only a null page.
        // Example: going from ALPHABET with a null page to EMOJI with page "smileys" logs view
        // emoji, page smileys, view-prev alphabet and page-prev null.
        if (view != currentView ||
                (page != null && !page.equals(currentPage)) || (page == null && currentPage != null)) {
            // The very first call has no previous view, so it records the state without sending an
            // event.
            if (currentView != null) {
                logEvent("input", "view",
                        new HashMap<String, Object>() {{
                            put("view", view.getLabel());
                            put("page", page);
                            put("view-prev", currentView.getLabel());
                            put("page-prev", currentPage);
                        }}
                );
            }
            // Updated after the map is built, so the event carries the old values as view-prev and
            // page-prev.
            currentView = view;
            currentPage = page;
        }
    }

    /**
     * Report summary and clean up the counters.
     */
    private void reportSessionSummary() {
        // finish runs before the count check, so the session is closed whether or not a summary is
        // sent. reset always runs, so counters never carry over into the next session.
        sessionTracker.finish();
        if (!sessionTracker.hasNoCounts()) {
            final Map<String, Object> map = sessionTracker.toMap();

            // The map is passed to PrefsNameProvider twice before logging, so whatever those calls
            // add travels in the summary event.
            PrefsNameProvider.getInstance(context).addSessionCounts(map);
            PrefsNameProvider.getInstance(context).appendTo(map);

            logEvent("session", "summary", map);
        }
        sessionTracker.reset();
    }

    protected void dispatchEvent(StructuredEventBuilder builder) {
        try {
            // build runs before sendEvent. A remote or validation failure is logged with Log.wtf
            // and swallowed, so those two failures do not reach callers.
            builder.build();
            builder.sendEvent();
        } catch (RemoteException e) {
            Log.wtf(TAG, "Could not send event using CustomEventBuilder " + e.getMessage());
        } catch (EventValidationException e) {
            Log.wtf(TAG, "Could not validate event, code: " + e.getErrorCode());
        }
    }

    // the entry point where a multi-language subtype is created
    public void logMultiLangSwitch(final InputMethodSubtype newSubtype) {
        logEvent("input", "onCreateMultiLangFromQuickSwitcher",
                new HashMap<String, Object>() {{
                    put("multi_lang_subtype", LocaleUtils.getLocaleString(newSubtype));
                }}
        );
    }

    // an entry point to switch to the next subtype, which may not be single or multi-lang
    public void logNextSubtypeSwitch(final InputMethodSubtype currentSubtype,
                                     final InputMethodSubtype previousSubtype, final InputSource source) {
        // source must be non-null, because its label is read while the map is being built.
        logEvent("input", "onSwitchToNextSubtype",
                new HashMap<String, Object>() {{
                    put("current_subtype", LocaleUtils.getLocaleString(currentSubtype));
                    put("previous_subtype", LocaleUtils.getLocaleString(previousSubtype));
                    put("event_source", source.getLabel());
                }}
        );
        if (sessionTracker != null) {
            sessionTracker.recordSwitchNextSubtype(source);
        }
    }

    public void logQuickSubtypeSwitch(final int dialogResult, final InputMethodSubtype currentSubtype,
                                      final InputMethodSubtype previousSubtype,
                                      Set<InputMethodSubtype> subtypesBeforeDialog, Set<InputMethodSubtype> subtypesAfterDialog,
                                      final long dialogDuration,
                                      final InputSource source) {
        // Non-negative dialog results count as success: 0 gives "Success" and -1 gives "Canceled".
        final String resultString = (dialogResult >= 0) ? "Success" : "Canceled";
        final String currentName = LocaleUtils.getLocaleString(currentSubtype);
        final String previousName = LocaleUtils.getLocaleString(previousSubtype);
        // Guava's Sets.difference gives views: removed is before minus after, and added is after
        // minus before. Example: before {en, fr} and after {en, de} give subtypes_removed_1 = fr
        // and subtypes_added_1 = de.
        final Set<InputMethodSubtype> removedSubtypes =
                Sets.difference(subtypesBeforeDialog, subtypesAfterDialog);
        final Set<InputMethodSubtype> addedSubtypes =
                Sets.difference(subtypesAfterDialog, subtypesBeforeDialog);
        final Map<String, Object> data = new HashMap<String, Object>() {{
            put("dialog_result", resultString);
            put("dialog_duration", Long.toString(dialogDuration));
            put("event_source", source.getLabel());
            put("current_subtype", currentName);
            put("previous_subtype", previousName);
        }};

        // Each list is numbered from 1 in the set's iteration order, so an after-set of {en, de}
        // yields enabled_subtypes_1 and enabled_subtypes_2.
        int i = 1;
        for (InputMethodSubtype enabledSubtype : subtypesAfterDialog) {
            data.put("enabled_subtypes_" + i, LocaleUtils.getLocaleString(enabledSubtype));
            i++;
        }

        // The counter restarts so that each key family begins at 1.
        i = 1;
        for (InputMethodSubtype disabledSubtypes : removedSubtypes) {
            data.put("subtypes_removed_" + i, LocaleUtils.getLocaleString(disabledSubtypes));
            i++;
        }

        i = 1;
        for (InputMethodSubtype enabledSubtype : addedSubtypes) {
            data.put("subtypes_added_" + i, LocaleUtils.getLocaleString(enabledSubtype));
            i++;
        }

        logEvent("input", "onQuickSubtypeSwitch", data);
    }

    public void setEmojiCategory(final String category) {
        emojiCategory = category;
    }

    public void logEmojiTyped(final String text) {
        // Sends the raw typed text together with the category from the most recent
        // setEmojiCategory call.
        logEvent("input", "onEmojiTyped",
                new HashMap<String, Object>() {{
                    put("text", text);
                    put("emoji_category", emojiCategory);
                }}
        );
    }

    public void logQuickPhraseUsed(final int index, final boolean isDefault) {
        // Index and flag are sent as strings, so 2 and true become "2" and "true".
        logEvent("input", "quickPhraseUsed",
                new HashMap<String, Object>() {{
                    put("quick_phrase_num", Integer.toString(index));
                    put("is_default", Boolean.toString(isDefault));
                }}
        );
    }

    public void logSlideBoardOpened(final String type, final String side) {
        logEvent("SlideBoard", "open",
                new HashMap<String, String>() {{
                    put("slideboard_type", type);
                    put("slideboard_side", side);
                }}
        );
    }

    @UsedForTesting
    public void setListenerForTest(final EventListener listener) {
        this.listener = listener;
    }

}
