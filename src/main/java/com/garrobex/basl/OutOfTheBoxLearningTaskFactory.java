/*
 * Runs batch learning on one background thread at a time and lets the caller interrupt it. A start
 * request builds a Runnable that calls the shared HubMessageBatchProcessor's processBatch with the
 * given batch size and refresh interval. Both public methods are synchronized on the factory, so
 * starting and interrupting cannot interleave.
 */
package com.garrobex.basl;

import android.content.Context;

import com.garrobex.nuanceshim.NuanceSDK;

/**
 * A factory for {@code Threads} containing a {@code OutOfTheBoxLearningTask}.
 * <p>
 * This class can make learning interruptible from the {@code OutOfBoxScheduler} via
 * the {@code interruptTask} method.
 */
class OutOfTheBoxLearningTaskFactory {
    private static final String TAG = "OutOfTheBoxLearningTaskFactory";
    private final HubMessageBatchProcessor mProcessor;
    private Thread mThread;

    OutOfTheBoxLearningTaskFactory(final Context context, final NuanceSDK nuanceSDK) {
        mProcessor = new HubMessageBatchProcessor(context, nuanceSDK);
    }

    synchronized void startOutOfBoxLearningTask(final int batchSize, final long refreshInterval) {
        // A thread that has finished leaves mThread set but not alive, so a later call starts a
        // fresh thread rather than being skipped.
        if (mThread != null && mThread.isAlive()) {
            LogUtil.d(TAG, "Out of box learning task already running");
            return;
        }

        LogUtil.d(TAG, "Starting out of box learning thread");
        mThread = new Thread(new OutOfTheBoxLearningTask(batchSize, refreshInterval));
        mThread.start();
    }

    /**
     * Interrupt the running {@code OutOfTheBoxLearningTask}.
     */
    synchronized void interruptTask() {
        if (mThread == null) {
            LogUtil.d(TAG, "No out of the box learning task to interrupt");
            return;
        }
        // Interrupting only sets the thread's interrupt flag, so processBatch stops only if it
        // responds to interruption.
        mThread.interrupt();
        mThread = null;
    }

    private class OutOfTheBoxLearningTask implements Runnable {
        private final int mBatchSize;
        private final long mRefreshInterval;

        OutOfTheBoxLearningTask(final int batchSize, final long refreshInterval) {
            mBatchSize = batchSize;
            mRefreshInterval = refreshInterval;
        }

        @Override
        public void run() {
            LogUtil.d(TAG, "Batch processing started");
            mProcessor.processBatch(mBatchSize, mRefreshInterval);
            LogUtil.d(TAG, "Batch processing exiting");
        }
    }
}
