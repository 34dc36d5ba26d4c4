package com.garrobex.nuanceshim;

import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the native prediction engine's language-pack session (see NuanceSDK). A language is
 * installed when its word list (the NuanceSDK format, "&lt;language&gt;.words") lies in the engine's
 * folder or ships with the engine. There is no download server: startUpdate reports that no
 * update is available.
 */
public class NuanceSession {

    /**
     * Told when a download ends.
     */
    public interface DownloadCallback {
        enum DownloadStatus {
            SUCCESS, FAILED_DOWNLOAD, FAILED_INSTALLATION, FAILED_IO_EXCEPTION,
            FAILED_SHA_VALIDATION, FAILED_INSUFFICIENT_SPACE
        }

        void onDownloadFinished(String language, DownloadStatus status);
    }

    private final Context context;
    private final Locale locale;
    private final LanguageCodes code;

    public NuanceSession(Context context, Locale locale, LanguageCodes code) {
        this.context = context;
        this.locale = locale;
        this.code = code;
    }

    /** The languages whose word list lies in the engine's folder. */
    public static Set<String> getDownloadedLanguages(Context context) {
        Set<String> languages = new HashSet<>();
        String[] names = NuanceSDK.engineDir(context).list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(NuanceSDK.WORD_LIST_SUFFIX)) {
                    languages.add(name.substring(0, name.length() - NuanceSDK.WORD_LIST_SUFFIX.length()));
                }
            }
        }
        return languages;
    }

    public static void deleteLanguage(Context context, String language) {
        deleteFile(getLanguageFile(context, language));
    }

    public static File getLanguageFile(Context context, String language) {
        return new File(NuanceSDK.engineDir(context), language + NuanceSDK.WORD_LIST_SUFFIX);
    }

    public static void deleteFile(File file) {
        file.delete();
    }

    public boolean matches(Locale other) {
        return other != null && locale.getLanguage().equals(other.getLanguage());
    }

    public String getLanguageTag() {
        return locale.toLanguageTag();
    }

    /** The time the installed list was written, 0 for a list that ships with the engine. */
    public long getVersion() {
        return getLanguageFile(context, locale.getLanguage()).lastModified();
    }

    /**
     * No download server is reachable, so no update is ever available and the callback is not
     * called.
     */
    public boolean startUpdate(boolean meteredAllowed, boolean wifiAllowed, DownloadCallback callback) {
        return false;
    }

    public boolean isDownloadActive() {
        return false;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isInstalled() {
        return getLanguageFile(context, locale.getLanguage()).exists()
                || NuanceSDK.hasBundledList(locale.getLanguage());
    }

    /** Only the languages in the engine's language table can be installed. */
    public boolean isSupported() {
        return code != null;
    }

    /** The session holds no download, so there is nothing to let go. */
    public void release() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NuanceSession && ((NuanceSession) o).getLanguageTag().equals(getLanguageTag());
    }

    @Override
    public int hashCode() {
        return getLanguageTag().hashCode();
    }
}
