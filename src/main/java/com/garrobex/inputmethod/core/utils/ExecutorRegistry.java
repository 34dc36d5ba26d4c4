package com.garrobex.inputmethod.core.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A registry for named serial executors.
 *
 * @hide
 */
public final class ExecutorRegistry {
    /**
     * Executors are never removed or shut down, so a started worker thread stays for the life of
     * the process.
     */
    private static final ConcurrentHashMap<String, ExecutorService> executors
            = new ConcurrentHashMap<>();

    /**
     * Returns the serial executor registered under the given name, creating it if needed.
     */
    public static ExecutorService getSerialExecutor(String name) {

        // Lock free quick access
        ExecutorService executor = executors.get(name);
        if (executor == null) {

            // Suitable executor not found; lock and try again
            synchronized (executors) {

                // Re-reading under the lock keeps two racing callers from each creating an
                // executor for the same name.
                executor = executors.get(name);
                if (executor == null) {

                    // Definitely not there; create the executor and register it
                    executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(name));
                    executors.put(name, executor);
                }
            }
        }

        // Tasks for one name run one at a time, in submission order. A null name throws
        // NullPointerException from the map.
        return executor;
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private final String name;

        public NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "Executor - " + name);
        }
    }
}
