package com.garrobex.basl;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;

import com.garrobex.nuanceshim.NuanceSDK;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Fetches message headers and their content from the Hub and passes them to
 * the learning module to be filtered and processed.
 *
 * Messages are fetched one batch at a time. The batch size limits the number
 * of message headers fetched from the Hub and thereby the number of messages
 * whose content will be fetched.
 */
class HubMessageBatchProcessor {
    private static final String TAG = HubMessageBatchProcessor.class.getSimpleName();

    /**
     * Limits processing of very large messages.
     */
    private static final int MAX_MESSAGE_SIZE = 500 * 1024;
    private final NuanceSDK mNuanceSDK;
    private final HubMessageLearner mLearner;
    private final Context mContext;
    private final PowerManager.WakeLock mWakeLock;

    public HubMessageBatchProcessor(Context context, NuanceSDK nuanceSDK) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(nuanceSDK);

        mNuanceSDK = nuanceSDK;
        mLearner = new HubMessageLearner(mNuanceSDK);

        mContext = context;
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while a batch runs with the screen off.
        // processBatch acquires it and releases it in its finally block.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    /**
     * Synchronised to protect from multiple calls
     */
    synchronized void processBatch(int batchSize, long nextCheckDelay) {
        mWakeLock.acquire();

        /**
         * {@link ThreadUtils#checkForInterrupts()} will throw {@link java.lang.InterruptedException} if we are
         * attempting to stop execution; the wake lock is released in the finally block.
         */
        Set<String> notDownloadedMessageIds = new HashSet<>(BASLSharedPreferences.getNotDownloadedMessageIds(mContext));

        // Stored not-downloaded IDs are retried before new headers are fetched. The next alarm is
        // set only when this block finishes; an interrupt, IOException or IllegalStateException
        // leaves it unscheduled here.
        try {
            // Process messages that have not been downloaded first
            processNotDownloadedMessages(notDownloadedMessageIds, batchSize);
            ThreadUtils.checkForInterrupts();

            HubMessageHeader lastProcessedHeader = BASLSharedPreferences.getLastProcessedHeader(mContext);

            // The Hub needs to have data more recent than what we have downloaded in order to learn
            LogUtil.d(TAG, "Checking Hub for unprocessed sent messages");
            // Headers are fetched only when the Hub holds something newer than the last saved
            // timestamp.
            if (HubContentFetcher.hasMoreRecentMessage(mContext, lastProcessedHeader.getTimestamp())) {
                ThreadUtils.checkForInterrupts();

                LogUtil.d(TAG, "Retrieving headers to be processed");
                List<HubMessageHeader> headers = HubContentFetcher.fetchHeadersFromDate(mContext,
                        lastProcessedHeader.getTimestamp(),
                        batchSize
                );
                ThreadUtils.checkForInterrupts();

                LogUtil.d(TAG, "Retrieved " + headers.size() + " Hub message headers");
                // The last processed header is saved after every header, so an interrupt mid-loop
                // resumes after the last saved one rather than repeating the batch.
                for (HubMessageHeader header : headers) {
                    // Headers that are not downloaded still advance the saved timestamp, so the
                    // next fetch starts past them. Their IDs are kept in the set and retried first
                    // on a later batch.
                    if (!header.isFullyDownloaded()) {
                        // Track any non downloaded messages
                        notDownloadedMessageIds.add(header.getHubMessageID().toString());
                        // Keep the timestamp of the highest processed message in BASLSharedPrefs
                        BASLSharedPreferences.setLastProcessedHeader(mContext, header);
                        continue;
                    }

                    // Fetch the content and process it
                    fetchAndProcessContent(header);

                    // Keep the timestamp of the highest processed message in BASLSharedPrefs
                    BASLSharedPreferences.setLastProcessedHeader(mContext, header);

                    ThreadUtils.checkForInterrupts();
                }
            }

            // Set an alarm to process the next batch.
            scheduleNextMessageCheckAlarm(nextCheckDelay);
        } catch (InterruptedException iex) {
            // The thread was asked to stop; exit gracefully.
            LogUtil.w(TAG, "Out of the box learning thread was interrupted");
        } catch (IOException ioException) {
            LogUtil.e(TAG, "Could not write dynamic language model: " + ioException.getMessage());
        } catch (IllegalStateException ilException) {
            // No point proceeding.
            LogUtil.e(TAG, "SDK Session may have been disposed: " + ilException.getMessage());
        } finally {
            // The set is saved on every exit, so IDs added or removed before an exception still
            // persist.
            BASLSharedPreferences.setNotDownloadedMessageIds(mContext, notDownloadedMessageIds);

            mWakeLock.release();
        }
    }

    /**
     * Process message headers from the passed in set.
     *
     * textMessageLimit is used to avoid requesting an infinite number
     * of (large) messages from the Hub that could take time and memory to process
     */
    private synchronized void processNotDownloadedMessages(Set<String> notDownloadedMessages, int textMessageLimit) throws InterruptedException, IOException {
        // Only messages whose content was processed count toward the limit. Deleted, still-pending
        // or unparseable IDs don't count, so the loop can walk the whole set.
        int textMessageCount = 0;
        Iterator<String> notDownloadedMessageIt = notDownloadedMessages.iterator();

        while (notDownloadedMessageIt.hasNext() && textMessageCount < textMessageLimit) {
            String messageId = notDownloadedMessageIt.next();

            try {
                // Fetch the message header
                HubMessageID hubMessageID = HubMessageID.fromString(messageId);
                HubMessageHeader header = HubContentFetcher.getHeaderForId(mContext, hubMessageID);
                ThreadUtils.checkForInterrupts();

                if (header == null) {
                    // Message was deleted
                    notDownloadedMessageIt.remove();
                    continue;
                }

                // Check if the message has been downloaded, if yes remove it from the set
                ThreadUtils.checkForInterrupts();
                // A message that is still not downloaded keeps its ID in the set for a later
                // batch.
                if (header.isFullyDownloaded()) {
                    fetchAndProcessContent(header);
                    notDownloadedMessageIt.remove();
                    textMessageCount++;
                    ThreadUtils.checkForInterrupts();
                }
            } catch (NumberFormatException nfex) {
                // Attempt to HubMessageID.fromString failed. Remove the ID and log the error
                notDownloadedMessageIt.remove();
                LogUtil.e(TAG, "Failed to convert not downloaded message ID to String");
            }
        }
    }

    private synchronized void fetchAndProcessContent(HubMessageHeader headerToProcess) throws InterruptedException, IOException {
        LogUtil.d(TAG, "Processing " + headerToProcess);

        // Content is capped at MAX_MESSAGE_SIZE, 500 * 1024 = 512000. A null result is only
        // logged, and callers still treat the header as handled.
        HubMessage hubMessage = HubContentFetcher.fetchContentForHeader(mContext, headerToProcess, MAX_MESSAGE_SIZE);
        ThreadUtils.checkForInterrupts();

        if (hubMessage != null) {
            mLearner.filterAndLearn(hubMessage);
        } else {
            LogUtil.w(TAG, "Failed to retrieve message content: content missing or too many message bodies have been returned by the hub");
        }
    }

    /**
     * Schedules an alarm for the next message processing cycle.
     */
    @VisibleForTesting
    void scheduleNextMessageCheckAlarm(long nextCheckDelay) {
        // A zero or negative delay throws IllegalArgumentException.
        Preconditions.checkArgument(nextCheckDelay > 0);

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            LogUtil.e(TAG, "Alarm manager is null");
            return;
        }

        long triggerMillis = System.currentTimeMillis() + nextCheckDelay;

        LogUtil.d(TAG, "Scheduling next alarm for " + triggerMillis);
        // The trigger is wall-clock time, so a change to the device clock shifts when it fires.
        am.setExact(AlarmManager.RTC_WAKEUP, triggerMillis, OutOfBoxScheduler.getAlarmPendingIntent(mContext));
    }
}
