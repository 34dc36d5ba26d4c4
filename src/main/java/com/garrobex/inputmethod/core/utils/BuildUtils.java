package com.garrobex.inputmethod.core.utils;

import android.os.Build;

import com.garrobex.inputmethod.annotations.UsedForTesting;

/**
 * Information about the build and runtime environment.
 * @hide
 */
public final class BuildUtils  {

    /** Whether the device is an emulator. */
    private static final boolean isEmulator =
            "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);

    /**
     * Whether the code is running on a standard JVM rather than on Dalvik.
     */
    private static final boolean runningOnJvm =
            !("Dalvik".equals(System.getProperty("java.vm.name")));

    /**
     * Return {@code true} if running on Android's Dalvik Virtual Machine
     */
    public static boolean isDalvik() {
        // Android's runtime also reports the VM name "Dalvik", so this is true there. The value is
        // read once, at class load.
        return !runningOnJvm;
    }

    /**
     * Return {@code true} if running on Standard Java Virtual Machine.
     */
    public static boolean isJvm() {
        // Any other or absent java.vm.name counts as a standard JVM.
        return runningOnJvm;
    }

    private static String rootDirForTesting;

    /** Sets the root directory used in tests. */
    @UsedForTesting
    public static void setRootDirForTesting(String rootDir) {
        rootDirForTesting = rootDir;
    }
}
