/*
 * A process-wide singleton bound to the application context. It is rebuilt whenever that context
 * changes, and each build registers the notification channel for pack notices. On load, each
 * locale's LanguagePack is looked up by its language code, any word-list file already on disk is
 * registered with the given engine, and packs that are supported but not installed are collected.
 * load then sets the engine's languages, marks the manager ready and posts one download prompt per
 * missing locale to the main thread. registerDownloaded registers every downloaded list with both
 * engines again after an app update or a boot.
 */
package com.garrobex.inputmethod.languagepack;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.keyboard.R;
import com.garrobex.nuanceshim.LanguageCodes;
import com.garrobex.nuanceshim.NuanceSDK;
import com.garrobex.nuanceshim.NuanceSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Owns the language packs: gives the engine the installed word list of each locale the keyboard
 * types in, and sets the engine's languages.
 */
public class LanguagePackManager {
    private static LanguagePackManager instance;

    private final Context context;
    /**
     * Written by load and read by isReady, possibly from different threads, hence volatile.
     */
    private volatile boolean ready;

    private LanguagePackManager(Context context) {
        this.context = context;
        // From Android O on, a notification without a channel is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("language_pack",
                            context.getString(R.string.channel_name_language_packs),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static synchronized LanguagePackManager getInstance(Context context) {
        final Context app = context.getApplicationContext();
        // The contexts are compared by identity. A different application context replaces the
        // instance, and with it the ready flag.
        if (instance == null || instance.context != app) {
            instance = new LanguagePackManager(app);
        }
        return instance;
    }

    /** The locale's language has a pack that can be installed. */
    public boolean hasLanguagePack(Locale locale) {
        return getPack(locale).isSupported();
    }

    /** True once the engine has been given its languages. */
    public boolean isReady() {
        return ready;
    }

    /**
     * Registers the downloaded word list of each locale with the engine, then sets the engine's
     * languages to these locales, in order. False when one of them has no pack. A pack that can be
     * installed but is missing is offered or downloaded, as the network and the user's choices allow.
     */
    public boolean load(NuanceSDK sdk, Locale[] locales) {
        final LanguagePack[] packs = new LanguagePack[locales.length];
        final List<Locale> missing = new ArrayList<>();
        for (int i = 0; i < locales.length; i++) {
            packs[i] = getPack(locales[i]);
            // The file is looked up by bare language, so en_US and en_GB share one file.
            final File file = NuanceSession.getLanguageFile(context, locales[i].getLanguage());
            // A file that exists is registered even if the pack does not report itself as
            // installed.
            if (file.exists()) {
                sdk.registerLdb(file.getPath());
            } else if (packs[i].isSupported() && !packs[i].isInstalled()) {
                missing.add(locales[i]);
            }
        }
        // Every locale's pack goes to setLanguages, with or without a file, and this call alone
        // decides the returned result.
        final boolean loaded = LanguagePack.setLanguages(sdk, packs);
        // Set even when loaded is false, so ready means the languages were set, not that the
        // setting succeeded.
        ready = true;
        for (final Locale locale : missing) {
            // The prompt shows toasts and notifications, so it runs on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A download starts only when promptForDictionary returns true. Otherwise
                    // nothing more happens for that locale until the next load.
                    if (DownloadPolicy.promptForDictionary(context, locale)) {
                        startDownload(locale);
                    }
                }
            });
        }
        return loaded;
    }

    /** Starts the download of the locale's pack, unless one runs or no newer one is available. */
    void startDownload(Locale locale) {
        getPack(locale).startDownload(context);
    }

    /** A new version of the app starts with engines that know no downloaded list yet. */
    public void onPackageReplaced() {
        registerDownloaded();
    }

    public void onBootCompleted(Context context) {
        registerDownloaded();
    }

    private void registerDownloaded() {
        // Each downloaded language's file is registered with the primary engine and the secondary
        // engine alike.
        for (String language : NuanceSession.getDownloadedLanguages(context)) {
            final String path = NuanceSession.getLanguageFile(context, language).getPath();
            NuanceSdkHolder.getSdk().registerLdb(path);
            NuanceSdkHolder.getSecondarySdk().registerLdb(path);
        }
    }

    private LanguagePack getPack(Locale locale) {
        LanguageCodes code;
        try {
            // Maps "fr" to the FR constant. Locale.ROOT keeps the upper-casing independent of the
            // device's locale.
            code = LanguageCodes.valueOf(locale.getLanguage().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // A language with no LanguageCodes constant gives a null code rather than an
            // exception.
            code = null;
        }
        return LanguagePack.getInstance(context, locale, code);
    }
}
