package com.garrobex.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v4.content.FileProvider;

import com.garrobex.infrastructure.HybridAgentService;
import com.garrobex.infrastructure.HybridClientContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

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
            File dir = new File(app.getDataDir(), "user10_files");
            dir.mkdirs();
            return dir;
        }
    };

    public WorkProfileDevice() {
        shadowOf(userManager).addProfile(0, 10, "Work", ShadowUserManager.FLAG_MANAGED_PROFILE);
        ProviderInfo files = app.getPackageManager().resolveContentProvider(FILES, 0);
        newFileProviderProcess();
        Robolectric.buildContentProvider(FileProvider.class).create(files);
        newFileProviderProcess();
        FileProvider workFiles = new FileProvider();
        workFiles.attachInfo(work, files);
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
     * Attaches a service of the work profile's copy of the app to {@link #work}.
     */
    public <T extends Service> T inWork(T service) {
        newFileProviderProcess();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, work));
        return service;
    }
}
