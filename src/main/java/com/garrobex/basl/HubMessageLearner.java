package com.garrobex.basl;

import com.garrobex.nuanceshim.NuanceSDK;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Learns Hub messages from a {@link HubMessage} instance.
 */
class HubMessageLearner {
    private static final String TAG = HubMessageLearner.class.getSimpleName();

    //SDK service object
    private final NuanceSDK mNuanceSDK;

    /**
     * Instantiates a hub message learner using a NuanceSDK instance.
     */
    HubMessageLearner(NuanceSDK nuanceSDK) {
        Preconditions.checkNotNull(nuanceSDK);

        mNuanceSDK = nuanceSDK;
    }

    /**
     * Filters a Hub message's content according to the rules
     * defined in {@link OutOfBoxFilters} passes the resulting
     * message body to the nuance sdk for learning.
     *
     * @throws InterruptedException is thrown if thread is interrupted
     * during operation
     * @throws IOException when the sdk cannot write its language model
     */
    void filterAndLearn(HubMessage hubMessage) throws InterruptedException, IOException {
        String filteredMessage = filterContent(hubMessage);
        ThreadUtils.checkForInterrupts();

        // When filtering leaves nothing, the SDK is not called.
        if (!filteredMessage.isEmpty()) {
            mNuanceSDK.scanBuffer(filteredMessage);
        }
    }

    /**
     * Filters the content of a Hub message according to the
     * rules defined in {@link OutOfBoxFilters}.
     *
     * The string resulting from the filtered message content is
     * returned.
     */
    @VisibleForTesting
    protected String filterContent(HubMessage hubMessage) throws InterruptedException {
        String filteredMessage = hubMessage.getContent();

        // Each plain-text line goes through the HTML filter and gets NEW_LINE appended, the last
        // line included. split treats NEW_LINE as a regular expression and drops trailing empty
        // lines.
        if (hubMessage.isPlainText()) {
            // Plain-text messages are filtered line by line.
            StringBuilder filteredMessageBuilder = new StringBuilder();

            // now filter each line and append it to the builder
            String[] lines = hubMessage.getContent().split(OutOfBoxContentFilter.NEW_LINE);
            // Interrupt checks between stages let a stop request end work on a long message early.
            ThreadUtils.checkForInterrupts();
            for (String line : lines) {
                filteredMessageBuilder.append(OutOfBoxFilters.MESSAGE_HTML_FILTER.filter(line));
                filteredMessageBuilder.append(OutOfBoxContentFilter.NEW_LINE);
            }
            ThreadUtils.checkForInterrupts();

            filteredMessage = filteredMessageBuilder.toString();
        } else {
            filteredMessage = OutOfBoxFilters.MESSAGE_HTML_FILTER.filter(filteredMessage);
        }

        ThreadUtils.checkForInterrupts();
        // The content filter runs last on both paths, after HTML filtering.
        filteredMessage = OutOfBoxFilters.MESSAGE_CONTENT_FILTER.filter(filteredMessage);

        return filteredMessage;
    }
}
