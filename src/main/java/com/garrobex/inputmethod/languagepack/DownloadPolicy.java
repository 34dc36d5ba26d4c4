package com.garrobex.inputmethod.languagepack;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Toast;
import android.support.v4.app.NotificationCompat;

import com.garrobex.inputmethod.core.utils.DeviceSetupState;
import com.garrobex.inputmethod.core.utils.DeviceUtils;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.keyboard.R;
import com.garrobex.nuanceshim.NuanceSession;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/** Class that handles the logic for whether language packs are
 * downloaded over a metered connection.
 */
public final class DownloadPolicy {
    public interface Listener {
        /** Called when the download state of a language pack changes.
         *
         * @param pack the language pack
         */
        void onDictionaryChanged(LanguagePack pack,
                NuanceSession.DownloadCallback.DownloadStatus status);

        /** Called when network connectivity is restored. */
        void onNetworkAvailable();

        void onNetworkLost();
    }

    /**
     * Callbacks run on a copy of this list, so a listener may add or remove listeners from inside
     * a callback.
     */
    private static List<Listener> listeners = Collections.synchronizedList(new LinkedList<Listener>());

    /** Registers a listener with the DownloadPolicy code. */
    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Notifies the registered listeners that a language pack has been
     * downloaded, or failed to download.
     */
    static void notifyDictionaryChanged(LanguagePack pack,
            NuanceSession.DownloadCallback.DownloadStatus status) {
        for (Listener listener : copyList(listeners)) {
            listener.onDictionaryChanged(pack, status);
        }
    }

    static void notifyNetworkAvailable(Context context) {
        // The notification is cancelled before listeners are told, so it goes away even if a
        // listener throws.
        cancelDictionaryNotification(context);
        for (Listener listener : copyList(listeners)) {
            listener.onNetworkAvailable();
        }
    }

    static void notifyNetworkLost() {
        for (Listener listener : copyList(listeners)) {
            listener.onNetworkLost();
        }
    }

    /** Set whether language packs may be downloaded over a metered
     * network.
     */
    public static void setDownloadOverMetered(Context context, boolean allow) {
        SharedPreferences.Editor edit = LangPackPreferences.getPreferences(context).edit();
        // Stored as 1 for allowed and 2 for disallowed. A missing key reads back as 0, meaning
        // never set.
        edit.putInt("downloadOverMetered", allow ? 1 : 2);
        edit.apply();

        notificationShown = false;
    }

    /** Returns 0 if no value has been set, 1 if the user has set
     * downloads over metered networks to allowed, and 2 if the user
     * has set downloads over metered networks to disallowed.
     */
    public static int getDownloadOverMetered(Context context) {
        return LangPackPreferences.getPreferences(context).getInt("downloadOverMetered", 0);
    }

    /** Set whether language packs are downloaded over wifi. */
    public static void setDownloadOverWifi(Context context, boolean allow) {
        SharedPreferences.Editor edit = LangPackPreferences.getPreferences(context).edit();
        edit.putInt("downloadOverWifi", allow ? 1 : 2);
        edit.apply();
    }

    /** Set whether users should see prompts telling them when a
     * language pack is available.
     */
    public static void setShowDownloadPrompt(Context context, boolean show) {
        SharedPreferences.Editor edit = LangPackPreferences.getPreferences(context).edit();
        edit.putBoolean("showDownloadPrompt", show);
        edit.apply();
    }

    public static boolean shouldShowDownloadPrompt(Context context) {
        SharedPreferences prefs = LangPackPreferences.getPreferences(context);
        return prefs.getBoolean("showDownloadPrompt", true);
    }

    /** Returns a value indicating whether language packs will be
     * automatically downloaded over wifi.
     *
     * Returns 1 if language packs will be downloaded over wifi, and 2
     * if language packs will not be downloaded over wifi.  If no value
     * has been set, the default depends on whether Google services are
     * disabled.
     */
    public static int getDownloadOverWifi(Context context) {
        SharedPreferences pref = LangPackPreferences.getPreferences(context);
        // The unset default is 2 (no wifi downloads) when Google services are disabled, and 1
        // otherwise.
        if (DeviceUtils.isGoogleServicesDisabled()) {
            return pref.getInt("downloadOverWifi", 2);
        } else {
            return pref.getInt("downloadOverWifi", 1);
        }
    }

    /** Returns whether a download is allowed to begin immediately
     * before the download starts.
     */
    public static boolean isDownloadAllowed(Context context) {
        return isAllowedForNetwork(getNetworkState(context), context);
    }

    /** Same as isDownloadAllowed(), except that it takes the network
     * state as a parameter so we can test it with different (and
     * impossible) network states.
     */
    public static boolean isAllowedForNetwork(int network, Context context) {
        // Codes come from getNetworkState(): 0 not connected, 1 unmetered, 2 metered.
        switch (network) {
        case 1:  // WIFI_NETWORK
            // With Google services enabled, wifi is always allowed. Otherwise either preference
            // set to 1 is enough, so allowing metered downloads also allows wifi.
            return(!DeviceUtils.isGoogleServicesDisabled() ||
                   getDownloadOverWifi(context) == 1 ||
                   getDownloadOverMetered(context) == 1);
        case 2:  // METERED_NETWORK
            // An unset metered preference (0) counts as not allowed.
            return(getDownloadOverMetered(context)==1);
        default: //case 0, NOT_CONNECTED:
            return(false);
        }
    }

    /** Returns true if downloading is allowed on the current network
     * and a language pack is available for the specified locale.
     *
     * If downloading is not allowed, the user may be told by a toast
     * or a notification that a language pack is available.
     */
    public static boolean promptForDictionary(Context context, Locale loc) {
        int networkState = getNetworkState(context);
        boolean canUse = isAllowedForNetwork(networkState, context);

        if (!canUse) {
            if (0 == networkState) {  // NOT_CONNECTED
                // A Toast needs the main looper, so off the main thread the availability is only
                // logged.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    showNoNetworkToast(context, loc);
                } else {
                    Logger2.warning("LPM", "A dictionary is available for " + loc + ", but there is no active network connection ");
                }
            } else {
                // Show the notification on a metered network if the
                // user has not yet chosen whether to download over
                // metered networks, or on wifi if wifi downloads are
                // off and download prompts are enabled.
                if ((2 == networkState && 0 == getDownloadOverMetered(context)) ||
                        (1 == networkState &&
                                2 == getDownloadOverWifi(context) &&
                                shouldShowDownloadPrompt(context))) {
                    if (canShowNotification(context)) {
                        Logger2.info("LPM", "Download language pack: showing dictionary available notification");
                        // Show the notification in the status bar:
                        showDictionaryNotification(context, loc);
                        // Tell the user that a language pack is available:
                        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            showNoWifiToast(context, loc);
                        }
                    }
                }
            }
        }
        // hasLanguagePack() is only consulted when downloading is allowed; otherwise the result is
        // false no matter what packs exist.
        return(canUse && LanguagePackManager.getInstance(context).hasLanguagePack(loc));
    }

    /** Returns 0 if not connected, 2 on a metered network and 1 on an
     * unmetered network.
     */
    private static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo() returns null when there is no active network.
        if (ni == null || !ni.isConnected()) {
            return 0;
        } else if (cm.isActiveNetworkMetered()) {
            return 2;
        } else {
            return 1;
        }
    }

    /** True if user setup is complete and the language pack manager
     * is ready.
     */
    private static boolean canShowNotification(Context context) {
        boolean setupComplete = DeviceSetupState.isUserSetupComplete(context.getContentResolver());
        boolean ready = LanguagePackManager.getInstance(context).isReady();
        return(setupComplete && ready);
    }

    private static void showNoNetworkToast(Context context, Locale loc) {
        String msg = String.format(context.getString(R.string.lang_pack_available_no_network),
                InputMethodUtils.formatLocaleName(loc.toString()));
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    private static void showNoWifiToast(Context context, Locale loc) {
        String msg = String.format(context.getString(R.string.lang_pack_available_no_wifi),
                InputMethodUtils.formatLocaleName(loc.toString()));
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /** Set to "true" when the dictionary available notification has
     * been shown, and reset when the notification is cancelled or the
     * metered download preference is changed.
     */
    private static boolean notificationShown = false;

    /** Shows a notification for a dictionary that's available for a
     * metered network.
     *
     * This doesn't download the dictionary, it shows a notification
     * in the notification bar saying that a dictionary is available.
     */
    private static void showDictionaryNotification(Context context, Locale locale) {
        // The notification opens DownloadOverMeteredDialog.
        String locText = locale.toString();

        // Get an intent that's capable of opening
        // DownloadOverMeteredDialog and passing in "locText" and its
        // size.
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(context, DownloadOverMeteredDialog.class);
        // A fixed size is sent regardless of locale, shown as about 1.72 MB.
        notificationIntent.putExtra("size", 1800000);
        notificationIntent.putExtra("locale", locText);

        // Be careful -- only one pending intent with the specified
        // parameters is ever created.  If you call this function
        // multiple times with the same locText and a different size,
        // you'll only see the most recent message.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Extras are not part of PendingIntent matching, and the request code is always 0. So
        // every call reuses one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with
        // the latest locale. FLAG_ONE_SHOT lets it fire only once. SINGLE_TOP delivers it to an
        // open dialog through onNewIntent().
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null != notificationPendingIntent &&
                null != notificationManager) {
            String language = locale.getDisplayName();
            String title = String.format(context.getString(R.string.dict_available_notification_title), language);
            Notification notification = new NotificationCompat.Builder(context, "language_pack")
                .setAutoCancel(true)
                .setContentIntent(notificationPendingIntent)
                .setContentTitle((CharSequence)title)
                .setContentText(context.getString(R.string.dict_available_notification_description))
                .setTicker(title)
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setColor(context.getResources().getColor(R.color.notification_accent_color))
                .setPriority(-1)
                .setVisibility(-1)
                .setCategory("recommendation")
                .setSmallIcon(R.drawable.ic_notify_dictionary)
                .build();
            // The fixed id 3 means a new notification replaces the previous one, and
            // cancelDictionaryNotification() cancels by the same id.
            notificationManager.notify(3, notification);
            notificationShown = true;
        } else {
            Logger2.error("LPM", "Null notificationIntent or notificationManager");
        }
    }

    /** If you've told the user that a language pack is available, and
     * then they turn wi-fi on, the notification should disappear
     * automatically.
     */
    private static void cancelDictionaryNotification(Context context) {
        if (!notificationShown) {
            // Only cancel a notification that this code has shown.
            return;
        }

        // Only cancel once we're on an unmetered (wi-fi) network.
        int networkState = getNetworkState(context);
        if (1 == networkState) {
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(3);
            notificationShown = false;
        }
    }

    /** Given "list", makes a copy that we can freely iterate over. */
    private static <T> List<T> copyList(List<T> list) {
        // This snapshot is iterated instead of the shared list, so changes made during callbacks
        // do not affect the loop.
        return new LinkedList<T>(list);
    }
}
