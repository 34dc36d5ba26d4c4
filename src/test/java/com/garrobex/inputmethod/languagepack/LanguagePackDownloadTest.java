/*
 * Drives a French pack download from start to finish against a local PackServer, whose root is a
 * temporary folder holding a copy of a stub pack. The served file is altered after the server
 * starts, so its bytes no longer match what the server first listed. The device is marked as set
 * up and placed on a metered mobile network, so choosing fr_FR posts an offer notification.
 * Accepting it in DownloadOverMeteredDialog starts a download, and each status reaches the
 * registered DownloadPolicy listener, which appends it to results. The first download fails hash
 * validation. The file is then restored, and choosing French again succeeds, updating the same
 * pack notice and making the pack's words suggestible.
 */
package com.garrobex.inputmethod.languagepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;

import com.garrobex.inputmethod.core.ImeHost;
import com.garrobex.inputmethod.core.utils.BuildUtils;
import com.garrobex.keyboard.R;
import com.garrobex.nuanceshim.LanguageCodes;
import com.garrobex.nuanceshim.NuanceSession;
import com.garrobex.nuanceshim.NuanceSession.DownloadCallback.DownloadStatus;
import com.garrobex.nuanceshim.PackServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/** Language packs come from the download server when the user chooses a language without one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LanguagePackDownloadTest.ShadowAndroidRuntime.class)
public class LanguagePackDownloadTest {
    /** The code runs on Android's runtime, not on a plain JVM, as on a device. */
    @Implements(BuildUtils.class)
    public static class ShadowAndroidRuntime {
        /**
         * Robolectric runs this static method in place of the real BuildUtils.isJvm for every test
         * in this class.
         */
        @Implementation
        protected static boolean isJvm() {
            return false;
        }
    }

    /**
     * The folder serves as the pack server's root, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Statuses are appended in the order they arrive, and awaitResults compares its size with the
     * count it needs.
     */
    private final List<DownloadStatus> results = new ArrayList<>();

    /** The title of the French pack's notice; "Installing …" only with its progress bar. */
    private String packNotice() {
        // The notice is looked up by the hashCode of French's language code, so a single ID is
        // read through the installing, error and complete states.
        final Notification notice = shadowOf(notifications).getNotification(
                LanguageCodes.getLanguageCode("fr").hashCode());
        final String title = notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        // Appending " …" only while the progress bar is indeterminate lets one string assertion
        // check both the title and the progress state.
        return notice.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? title + " …" : title;
    }

    /**
     * Polls at most 500 times at 10 ms each, about five seconds, idling the main looper every
     * round so that posted callbacks run. On timeout it returns quietly and leaves the next
     * assertion to fail.
     */
    private void awaitResults(final int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void frenchOnAMeteredNetworkIsOfferedAndDownloadedWhenItsHashChecks() throws Exception {
        final Path french = server.getRoot().toPath().resolve("fr.words");
        Files.copy(Paths.get("stubs/packs/fr.words"), french);
        // The server's URL reaches the engine session through a system property, which is cleared
        // in finally so later tests don't reach a stopped server.
        final PackServer packServer = new PackServer(server.getRoot(), 0);
        System.setProperty(NuanceSession.SERVER_URL_PROPERTY, packServer.getUrl());
        // The served file changes after the server listed its hash.
        final byte[] listed = Files.readAllBytes(french);
        // listed keeps the original bytes for the later restore. The appended line makes the
        // served file differ from what was listed, so the first download ends in
        // FAILED_SHA_VALIDATION.
        Files.write(french, "bonjour\t1\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 1);
        // A connected TYPE_MOBILE network is what this test relies on to make the pack be offered
        // through a notification rather than fetched directly.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        0, true, NetworkInfo.State.CONNECTED));
        final DownloadPolicy.Listener listener = new DownloadPolicy.Listener() {
            @Override
            public void onDictionaryChanged(LanguagePack pack, DownloadStatus status) {
                results.add(status);
            }

            @Override
            public void onNetworkAvailable() {
            }

            @Override
            public void onNetworkLost() {
            }
        };
        // The listener is registered statically on DownloadPolicy, so finally removes it to keep
        // later tests from adding to results.
        DownloadPolicy.addListener(listener);
        final ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT);
        try {
            host.selectSubtype("fr_FR");
            // The offer is read from notification ID 3.
            final Notification offer = shadowOf(notifications).getNotification(3);
            assertEquals("French (France) dictionary available", offer.extras.getCharSequence(Notification.EXTRA_TITLE));
            // The offer's content intent is replayed to build the dialog activity, and clicking
            // its download button starts the download.
            Robolectric.buildActivity(DownloadOverMeteredDialog.class, shadowOf(offer.contentIntent).getSavedIntent())
                    .setup().get().findViewById(R.id.download_button).performClick();
            // Right after the click, the notice already shows the indeterminate installing state,
            // before any result arrives.
            assertEquals("Installing French language pack …", packNotice());
            awaitResults(1);
            assertEquals(List.of(DownloadStatus.FAILED_SHA_VALIDATION), results);
            assertEquals("Error downloading the language pack", packNotice());

            // Whole again; choosing French again downloads it at once.
            Files.write(french, listed);
            // Switching to en_US and back makes the keyboard check French again, now with the file
            // restored to its listed bytes.
            host.selectSubtype("en_US");
            host.selectSubtype("fr_FR");
            // Waits for a second status, which results.get(1) then reads.
            awaitResults(2);
            assertEquals(DownloadStatus.SUCCESS, results.get(1));
            assertEquals("Installation complete", packNotice());
            // The assertion message is the full suggestion list, so a failure shows what was
            // offered instead of "toujours".
            host.tapKeys("toujo");
            assertTrue(host.suggestions().toString(), host.suggestions().contains("toujours"));
        } finally {
            // Cleanup runs even when an assertion fails: the host is closed, the listener removed,
            // the property cleared and the server stopped.
            host.close();
            DownloadPolicy.removeListener(listener);
            System.clearProperty(NuanceSession.SERVER_URL_PROPERTY);
            packServer.stop();
        }
    }
}
