package com.garrobex.inputmethod.languagepack;

import android.content.Context;

import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.nuanceshim.LanguageCodes;
import com.garrobex.nuanceshim.NuanceSDK;
import com.garrobex.nuanceshim.NuanceSession;

import java.io.File;
import java.util.Locale;

/**
 * Owns the language packs: gives the engine the installed word list of each locale the keyboard
 * types in, and sets the engine's languages.
 */
public class LanguagePackManager {
    private static LanguagePackManager instance;

    private final Context context;
    private volatile boolean ready;

    private LanguagePackManager(Context context) {
        this.context = context;
    }

    public static synchronized LanguagePackManager getInstance(Context context) {
        final Context app = context.getApplicationContext();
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
     * languages to these locales, in order. False when one of them has no pack.
     */
    public boolean load(NuanceSDK sdk, Locale[] locales) {
        final LanguagePack[] packs = new LanguagePack[locales.length];
        for (int i = 0; i < locales.length; i++) {
            packs[i] = getPack(locales[i]);
            final File file = NuanceSession.getLanguageFile(context, locales[i].getLanguage());
            if (file.exists()) {
                sdk.registerLdb(file.getPath());
            }
        }
        final boolean loaded = LanguagePack.setLanguages(sdk, packs);
        ready = true;
        return loaded;
    }

    /** A new version of the app starts with engines that know no downloaded list yet. */
    public void onPackageReplaced() {
        registerDownloaded();
    }

    public void onBootCompleted(Context context) {
        registerDownloaded();
    }

    private void registerDownloaded() {
        for (String language : NuanceSession.getDownloadedLanguages(context)) {
            final String path = NuanceSession.getLanguageFile(context, language).getPath();
            NuanceSdkHolder.getSdk().registerLdb(path);
            NuanceSdkHolder.getSecondarySdk().registerLdb(path);
        }
    }

    private LanguagePack getPack(Locale locale) {
        LanguageCodes code;
        try {
            code = LanguageCodes.valueOf(locale.getLanguage().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            code = null;
        }
        return LanguagePack.getInstance(context, locale, code);
    }
}
