package com.garrobex.nuanceshim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the native prediction engine's language-pack session (see NuanceSDK). A language is
 * installed when its word list (the NuanceSDK format, "&lt;language&gt;.words") lies in the engine's
 * folder or ships with the engine. Updates come from the download server whose base URL the
 * system property {@value #SERVER_URL_PROPERTY} gives (the stand-in server is PackServer): its
 * "index" lists each pack's language, version, SHA-256 and size, and "&lt;language&gt;.words" is
 * the pack. Without the setting no update is available.
 */
public class NuanceSession {

    /** The setting that gives the download server's base URL, e.g. "http://localhost:8080/". */
    public static final String SERVER_URL_PROPERTY = "nuanceshim.server";
    private static final int TIMEOUT_MILLIS = 10000;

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
    private volatile boolean downloadActive;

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
     * Starts downloading the server's pack of this language when it is newer than the installed
     * one and the network is one the caller allows; the callback then hears the result on the main
     * thread. False when nothing was started.
     */
    public boolean startUpdate(boolean meteredAllowed, boolean wifiAllowed, final DownloadCallback callback) {
        final String server = System.getProperty(SERVER_URL_PROPERTY);
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = cm.getActiveNetworkInfo();
        if (server == null || downloadActive || network == null || !network.isConnected()
                || !(cm.isActiveNetworkMetered() ? meteredAllowed : wifiAllowed)) {
            return false;
        }
        final String language = locale.getLanguage();
        final String[] pack;
        try {
            // Read off the calling (main) thread, where Android allows no network.
            final FutureTask<String[]> index = new FutureTask<>(() -> findPack(server, language));
            new Thread(index, "language pack index").start();
            pack = index.get();
        } catch (InterruptedException | ExecutionException e) {
            return false;
        }
        if (pack == null || Long.parseLong(pack[1]) <= getVersion()) {
            return false;
        }
        downloadActive = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final DownloadCallback.DownloadStatus status = download(server, pack);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        downloadActive = false;
                        callback.onDownloadFinished(language, status);
                    }
                });
            }
        }, "language pack " + language).start();
        return true;
    }

    /** The server's index line of the language, split: language, version, SHA-256, size. */
    private static String[] findPack(String server, String language) throws IOException {
        try (BufferedReader index = new BufferedReader(new InputStreamReader(
                open(server, "index"), StandardCharsets.UTF_8))) {
            for (String line; (line = index.readLine()) != null; ) {
                final String[] fields = line.split("\t");
                if (fields.length == 4 && fields[0].equals(language)) {
                    return fields;
                }
            }
        }
        return null;
    }

    private static InputStream open(String server, String name) throws IOException {
        final HttpURLConnection connection =
                (HttpURLConnection) new URL(new URL(server), name).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(name + ": HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    /** Fetches the pack beside its place, checks its hash, then moves it where the engine reads it. */
    private DownloadCallback.DownloadStatus download(String server, String[] pack) {
        final File target = getLanguageFile(context, pack[0]);
        final File part = new File(target.getPath() + ".part");
        if (target.getParentFile().getUsableSpace() < Long.parseLong(pack[3])) {
            return DownloadCallback.DownloadStatus.FAILED_INSUFFICIENT_SPACE;
        }
        final MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (OutputStream out = new FileOutputStream(part)) {
            try (InputStream in = new DigestInputStream(open(server, pack[0] + NuanceSDK.WORD_LIST_SUFFIX), sha)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                part.delete();
                return DownloadCallback.DownloadStatus.FAILED_DOWNLOAD;
            }
        } catch (IOException e) {
            part.delete();
            return DownloadCallback.DownloadStatus.FAILED_IO_EXCEPTION;
        }
        final StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest()) {
            hex.append(String.format("%02x", b));
        }
        if (!hex.toString().equals(pack[2])) {
            part.delete();
            return DownloadCallback.DownloadStatus.FAILED_SHA_VALIDATION;
        }
        if (!part.renameTo(target)) {
            part.delete();
            return DownloadCallback.DownloadStatus.FAILED_INSTALLATION;
        }
        // The installed list carries the server's version as its time (see getVersion).
        target.setLastModified(Long.parseLong(pack[1]));
        return DownloadCallback.DownloadStatus.SUCCESS;
    }

    public boolean isDownloadActive() {
        return downloadActive;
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

    /** A running download finishes on its own, so there is nothing to let go. */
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
