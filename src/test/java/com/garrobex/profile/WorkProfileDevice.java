/*
 * Builds an owner-plus-work-profile device in Robolectric and plays the system's part in
 * cross-profile file sharing. The constructor registers the owner's and the work profile's
 * FileProviders and routes binds of the agent's action to one HybridAgentService instance. await
 * and nextStartedService poll while idling the main looper. runFileShareServices relies on them to
 * start the owner's service and then the work profile's, in that order.
 */
package com.garrobex.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v4.content.FileProvider;

import com.garrobex.infrastructure.HybridAgentService;
import com.garrobex.infrastructure.HybridClientContentProvider;
import com.garrobex.inputmethod.core.enterprise.MainProfileFileProvider;
import com.garrobex.inputmethod.core.enterprise.WorkProfileFileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test device: the owner (user 0) with a managed work profile (user 10), the Hybrid Agent
 * stand-in bound and its provider registered. The work profile's copy of the app runs on
 * {@link #work}: its own user and files folder, and its own file provider behind the
 * user-qualified authority "10@...".
 */
public final class WorkProfileDevice {
    public static final String FILES = "com.garrobex.keyboard.fileprovider";
    public static final UserHandle WORK_USER = UserHandle.of(10);

    public final Application app = RuntimeEnvironment.getApplication();
    public final UserManager userManager = app.getSystemService(UserManager.class);
    public final HybridAgentService agent = Robolectric.buildService(HybridAgentService.class).create().get();
    /**
     * Wraps the owner's application but reports user 10 and its own files folder, so code run on
     * it reads and writes the work profile's files.
     */
    public final Context work = new ContextWrapper(app) {
        @Override
        public UserHandle getUser() {
            return WORK_USER;
        }

        @Override
        public int getUserId() {
            return WORK_USER.getIdentifier();
        }

        @Override
        public File getFilesDir() {
            // A user10_files folder under the app's data folder, created on each call if absent.
            File dir = new File(app.getDataDir(), "user10_files");
            dir.mkdirs();
            return dir;
        }
    };

    public WorkProfileDevice() {
        shadowOf(userManager).addProfile(0, 10, "Work", ShadowUserManager.FLAG_MANAGED_PROFILE);
        ProviderInfo files = app.getPackageManager().resolveContentProvider(FILES, 0);
        // Cleared before each provider is created and once after the last, so the owner's
        // provider, the work provider and later code each build their roots from their own
        // context.
        newFileProviderProcess();
        Robolectric.buildContentProvider(FileProvider.class).create(files);
        newFileProviderProcess();
        FileProvider workFiles = new FileProvider();
        workFiles.attachInfo(work, files);
        // Registered under "10@" plus FILES, the user-qualified authority, so a URI naming user 10
        // reaches the work folder rather than the owner's.
        ShadowContentResolver.registerProviderInternal("10@" + FILES, workFiles);
        newFileProviderProcess();

        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garrobex.hybridagent.client.service").setPackage("com.garrobex.infrastructure"),
                new ComponentName("com.garrobex.infrastructure", HybridAgentService.class.getName()),
                agent.onBind(null));
        Robolectric.setupContentProvider(HybridClientContentProvider.class, "hybridclientcontentprovider");
    }

    /**
     * FileProvider keeps its folder roots in a static cache; each profile's copy of the app runs in
     * its own process and so has its own. Call before code of the other profile runs.
     */
    public static void newFileProviderProcess() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Idles the main looper until the condition holds, for at most five seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 10 ms sleep make the five-second cap. The condition is tested before
        // each round, so one that already holds costs no wait.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever the final check queued, whether or not the condition ever
        // held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStartedService(Class<?> service) throws InterruptedException {
        // A one-element array lets the lambda record the match, since a lambda may only capture
        // effectively final locals.
        final Intent[] found = new Intent[1];
        await(() -> {
            // Each call takes the next started service off the queue. Starts of other services are
            // dropped here, not put back.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(service.getName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        // Null if no matching start turned up within the wait.
        return found[0];
    }

    /**
     * Plays the system for one file-share request: starts the owner's MainProfileFileProvider on
     * the request, then the work profile's WorkProfileFileProvider, on {@link #work}, on what the
     * agent started there.
     */
    public void runFileShareServices() throws InterruptedException {
        Intent request = nextStartedService(MainProfileFileProvider.class);
        newFileProviderProcess();
        Robolectric.buildService(MainProfileFileProvider.class, request).create().startCommand(0, 1);
        Intent relayed = nextStartedService(WorkProfileFileProvider.class);
        newFileProviderProcess();
        // Built by hand rather than through Robolectric so that its base context is work. onCreate
        // follows attachBaseContext, as the system would order them.
        WorkProfileFileProvider service = new WorkProfileFileProvider();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, work));
        service.onCreate();
        service.onStartCommand(relayed, 0, 1);
    }
}
