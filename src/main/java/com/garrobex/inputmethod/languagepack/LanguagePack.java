package com.garrobex.inputmethod.languagepack;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.inputmethod.core.utils.BuildUtils;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.keyboard.R;
import com.garrobex.nuanceshim.LanguageCodes;
import com.garrobex.nuanceshim.NuanceSDK;
import com.garrobex.nuanceshim.NuanceSession;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class is an API for managing a downloadable language data pack. It allows you to know if a language is currently
 * installed, download the latest version of a language, cancel an in-progress update, and give feedback to the user on
 * the progress of installation.
 */
public class LanguagePack {

    private static final String TAG = "LPM";
    /**
     * One instance per language tag, so every caller for a locale shares the same session and the
     * same downloading flag.
     */
    private static final Map<String, LanguagePack> instances = new HashMap<>();
    private NuanceSession session;
    /**
     * Set from the result of startUpdate and cleared when the download callback reports any
     * status. It stops a second download from being started for this pack.
     */
    private boolean downloading;
    private NotificationManager notificationManager;

    LanguagePack(NuanceSession session) {
        this.downloading = false;
        this.session = session;
    }

    /**
     * Gets the LanguagePack instance for a particular locale. This factory function should be used instead of the
     * constructor.
     *
     * @param context             The Android context to get access to the language files.
     * @param locale              The locale that we must return data pack for
     * @param filePrefixForLocale The file prefix for the locale
     * @return The LanguagePack instance
     */
    public static LanguagePack getInstance(Context context,
                                           Locale locale,
                                           LanguageCodes filePrefixForLocale) {
        // Lookup and insert both use locale.toLanguageTag(). Once an instance exists for a tag,
        // the filePrefixForLocale of later calls is ignored.
        LanguagePack lp;
        // Try to find in instances map
        lp = instances.get(locale.toLanguageTag());
        if (lp != null) {
            return lp;
        }
        // Create otherwise
        lp = new LanguagePack(new NuanceSession(context,
                                                locale,
                                                filePrefixForLocale));
        instances.put(locale.toLanguageTag(), lp);
        return lp;
    }

    /**
     * Returns a set of language codes that have been downloaded on this device.
     *
     * @return A Set<String> object where each element is a string representation of a language code.
     */
    static Set<String> getDownloadedLanguages(Context context) {
        return NuanceSession.getDownloadedLanguages(context);
    }

    /**
     * Removes a language data file that was previously downloaded on this device.
     *
     * @param context The Android context to get the app's file directory.
     * @param locale  The language to be removed.
     */
    static void deleteLanguage(Context context,
                               String locale) {
        NuanceSession.deleteLanguage(context,
                                     locale);
    }

    /**
     * Compares this language pack object to another language pack object for equality. Two language pack objects are
     * considered equal if they both represent the same locale.
     *
     * @param o The other object to compare to.
     * @return True if the other object is a LanguagePack instance corresponding to the same locale, and false
     * otherwise.
     */
    @Override
    public boolean equals(Object o) {
        // Equality is delegated to the session, while hashCode below uses the session's language
        // tag, so the two have to stay consistent.
        if (o == null || !(o instanceof LanguagePack)) {
            return false;
        } else {
            LanguagePack otherLanguagePack = (LanguagePack) o;
            return session.equals(otherLanguagePack.session);
        }

    }

    /**
     * Checks if the language pack corresponds to the given locale.
     *
     * @param locale The locale to test
     * @return True if the provided locale is the same as the locale handled by this language pack, false otherwise
     */
    boolean matchesLocale(Locale locale) {
        return session.matches(locale);
    }

    /**
     * Returns the hashcode for the language pack, which is derived from the language code for the associated locale.
     *
     * @return An integer representation of the locale used for this language pack.
     */
    @Override
    public int hashCode() {
        return session.getLanguageTag().hashCode();
    }

    /**
     * Callback method. Be notified of the success status of a dictionary download.
     *
     * @param status  Download result status.
     * @param context Android context.
     */
    private synchronized void onDownloadStatus(NuanceSession.DownloadCallback.DownloadStatus status,
                                               Context context) {
        // Cleared first, for every status including unexpected ones, so a later startDownload is
        // never blocked by a finished download.
        downloading = false;
        switch (status) {
            case SUCCESS:
                Logger2.info(TAG,
                             session.getLanguageTag() + " language pack downloaded. Current version: "
                             + session.getVersion());
                // Posted under the same id as the progress notification, so it replaces that
                // notification instead of adding a second one.
                showNotification(R.string.installation_complete,
                                 false,
                                 R.string.language,
                                 context,
                                 false,
                                 false);
                break;
            // All of these failure kinds share one message. Only insufficient space gets its own.
            case FAILED_DOWNLOAD:
            case FAILED_INSTALLATION:
            case FAILED_IO_EXCEPTION:
            case FAILED_SHA_VALIDATION:
                Logger2.warning(TAG,
                                "Download unsuccessful");
                showNotification(R.string.error_downloading,
                                 false,
                                 R.string.language_failed,
                                 context,
                                 false,
                                 true);
                break;
            case FAILED_INSUFFICIENT_SPACE:
                Logger2.warning(TAG,
                                "Insufficient space");
                showNotification(R.string.insufficient_space,
                                 false,
                                 R.string.language_failed,
                                 context,
                                 false,
                                 true);
                break;
            // No notification is posted here, so any progress notification already shown stays as
            // it is.
            default:
                Logger2.error(TAG,
                              "Unexpected download status : " + status);
                break;
        }
    }

    /**
     * Starts downloading the latest version of the language data file.
     *
     * @param context The context used to get the language files.
     * @return True if a download was started; false if a download is already in progress or if there is no update
     * available.
     */
    synchronized boolean startDownload(Context context) {
        // Checked under the instance lock, so two concurrent calls cannot both start an update.
        if (downloading) {
            Logger2.info(TAG,
                         "Download already in progress for language " + session.getLanguageTag());
            return false;
        }
        // Any stored policy value other than 1 passes false. The return of startUpdate becomes the
        // flag, so false means nothing was started.
        downloading = session.startUpdate(DownloadPolicy.getDownloadOverMetered(context) == 1,
                                          DownloadPolicy.getDownloadOverWifi(context) == 1,
                                          new DownloadListener(context));
        // The progress notification is posted only when an update actually started.
        if (downloading) {
            showNotification(R.string.installing_language,
                             true,
                             R.string.language,
                             context,
                             true,
                             false);
        } else {
            Logger2.info(TAG,
                         "No update available for language " + session.getLanguageTag());
        }
        return downloading;
    }

    /**
     * Cancels the active download, if applicable.
     *
     * @param context The context used to post the cancellation notification.
     */
    public synchronized void cancelDownload(Context context) {
        // Only posts a notification. This method does not itself stop the session or clear the
        // downloading flag.
        if (session.isDownloadActive()) {
            showNotification(R.string.cancel_download,
                             true,
                             R.string.not_downloaded,
                             context,
                             true,
                             false);
        }
    }

    @SuppressWarnings("deprecation")
    private void showNotification(int msgRes,
                                  boolean format,
                                  int titleFormat,
                                  Context context,
                                  boolean progress,
                                  boolean error) {
        // No notification is posted when BuildUtils reports a JVM run.
        if (BuildUtils.isJvm()) {
            return;
        }

        // Both the display name and the notification id come from the language code, not the full
        // tag. Packs that share a language code therefore share one notification slot.
        String langCode = LanguageCodes.getLanguageCode(session.getLocale().getLanguage());
        String languageDisplayName = InputMethodUtils.getLanguageDisplayName(langCode);
        String contentTitle;
        // When format is set, msgRes must contain a placeholder for the language display name.
        // titleFormat is always formatted with it.
        if (format) {
            contentTitle = String.format(context.getString(msgRes),
                                         languageDisplayName);
        } else {
            contentTitle = context.getString(msgRes);
        }
        String title = String.format(context.getString(titleFormat),
                                     languageDisplayName);
        int statusId = langCode.hashCode();

        long[] notificationVibrate = {0L, 250L};
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "language_pack")
            .setContentTitle((CharSequence) contentTitle)
            .setContentText(title)
            .setTicker(contentTitle)
            .setSmallIcon(error ? R.drawable.ic_warning_black_18dp : R.drawable.ic_file_download_white_18dp)
            .setShowWhen(false)
            .setAutoCancel(true)
            .setOngoing(false)
            .setProgress(0, 0, progress)
            .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0))
            .setLights(Color.RED, error ? 500 : 0, error ? 500 : 0)
            .setPriority(-1)
            .setVisibility(-1)
            .setCategory("status")
            .setColor(context.getResources().getColor(R.color.notification_accent_color))
            .setVibrate(notificationVibrate);
        // Each post uses the id derived from the language code, so it replaces the previous
        // notification for that language.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(statusId, notificationBuilder.build());
    }

    /**
     * Determines if this data pack is currently available on this device or not.
     *
     * @return True if the data pack is available and false otherwise.
     */
    public boolean isInstalled() {
        return session.isInstalled();
    }

    /**
     * Check if a download is in progress.
     *
     * @return success of the operation startDownload.
     */
    boolean isDownloading() {
        return downloading;
    }

    /**
     * Determines if the language pack is supported for installation on this device.
     *
     * @return True if it is valid to install this language pack and false otherwise.
     */
    public boolean isSupported() {
        return session.isSupported();
    }

    /**
     * De-registers the language pack resources.
     */
    void unregister() {
        // Read before release(), so deregistering does not depend on the session after it is
        // released.
        Locale locale = session.getLocale();
        session.release();
        NuanceSdkHolder.getSdk().deregisterLdb(locale.getLanguage(),
                                               locale.getCountry());
    }

    /**
     * Get the language name of this data pack.
     *
     * @return The language tag of the data pack.
     */
    String getName() {
        return session.getLanguageTag();
    }

    /**
     * Sets the recognition language(s) to the languages associated with this list of LanguagePack objects. This
     * operation can only be performed on supported language packs.
     *
     * @param sdk           The Nuance SDK instance
     * @param languagePacks The (supported) LanguagePack objects to be set.
     * @return True if the language was successfully set, false if it failed for any reason.
     */
    static boolean setLanguages(final NuanceSDK sdk,
                                LanguagePack[] languagePacks) {
        // All-or-nothing: one unsupported pack returns false before sdk.setLanguage runs, leaving
        // the SDK untouched. Locales keep the array order. An empty array goes straight to
        // setLanguage with no locales.
        final Locale[] locales = new Locale[languagePacks.length];
        for (int i = 0; i < languagePacks.length; i++) {
            if (!languagePacks[i].isSupported()) {
                Logger2.warning(TAG,
                                "Can't set language to unsupported locale");
                // Return an error if just one of the language packs is unsupported
                return false;
            }
            locales[i] = languagePacks[i].session.getLocale();
        }
        return sdk.setLanguage(locales);
    }

    /**
     * Callback to get notified on the download status.
     */
    private class DownloadListener implements NuanceSession.DownloadCallback {
        /**
         * Holds the context of the startDownload call for the whole download.
         */
        private Context context;

        public DownloadListener(Context context) {
            this.context = context;
        }

        @Override
        public void onDownloadFinished(String language,
                                       DownloadStatus status) {
            // A download counts as successful only once the file is registered with both the
            // primary and the secondary SDK. If the primary rejects it, the secondary is not
            // tried. On either rejection the file is deleted and the status becomes
            // FAILED_INSTALLATION.
            if (status == DownloadStatus.SUCCESS) {
                File langFile = NuanceSession.getLanguageFile(context,
                                                              language);

                // Integration of downloaded data pack
                if (!NuanceSdkHolder.getSdk().registerLdb(langFile.getAbsolutePath())
                    || !NuanceSdkHolder.getSecondarySdk().registerLdb(langFile.getAbsolutePath())) {
                    // Cannot integrate data pack
                    // Delete file
                    NuanceSession.deleteFile(langFile);
                    status = DownloadStatus.FAILED_INSTALLATION;
                }
            }
            // Runs after the status may have been rewritten, so both the notification and
            // DownloadPolicy see the final result.
            onDownloadStatus(status,
                             context);
            DownloadPolicy.notifyDictionaryChanged(LanguagePack.this,
                                                   status);
        }
    }
}
