package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An event builder specifically for a session-start event.
 *
 *
 * @see EventBuilder
 * @see SessionEndEventBuilder
 *
 */
public class SessionStartEventBuilder extends EventBuilder {

    /**
     * Null means no timeout attribute. The boxed type keeps a timeout of 0 distinct from unset.
     */
    private Long timeout = null;

    /**
     * Creates a session-start event.
     *
     * @param clientInfo The {@link ClientInfo} object that contains the application name and application version.
     */
    public SessionStartEventBuilder(ClientInfo clientInfo) {
        super(TelemetryConstants.EventType.SESSION_START, clientInfo);
    }


    /**
     * Sets a timeout for a session-start event. A negative timeout makes
     * {@link #build()} fail.
     *
     * @param timeout A timeout value for the session.
     * @return This {@link SessionStartEventBuilder} instance with the timeout set.
     */
    public SessionStartEventBuilder setTimeout(long timeout) {
        this.timeout = timeout;

        return this;
    }


    /**
     * Builds a session-start event.
     *
     * @return A {@link SessionStartEventBuilder} built with a session-start event.
     */
    @Override
    public SessionStartEventBuilder build() throws EventValidationException {
        // The base build must come first. TIMEOUT is reserved, so setting it earlier would fail
        // validation with -8.
        super.build();

        // A negative timeout gives -7.
        if (this.timeout != null && (this.timeout < 0 || this.timeout > Long.MAX_VALUE)) {
            Logger.e("apiDDT", "Event is invalid: A timeout was set, but the value is negative or over max allowed in event");
            throw new EventValidationException(-7);
        }

        if (this.timeout != null) {
            // Stored as a Long.
            mEvent.setAttribute(TelemetryConstants.TIMEOUT, timeout);
        }

        Logger.d("apiDDT", "SessionStartEventBuilder " + " - Completed build");

        return this;
    }


    /**
     * Retrieves the reserved attributes for this event.
     *
     * @return The reserved attributes for this event.
     */
    @Override
    public List<String> getReservedAttributes() {

        // TIMEOUT is reserved, so callers must use setTimeout rather than setAttribute.
        List<String> attrs = Arrays.asList(TelemetryConstants.TIMEOUT.toLowerCase());

        List<String> superAttrs = super.getReservedAttributes();

        List<String> allAttrs = new ArrayList<String>(attrs.size() + superAttrs.size());
        allAttrs.addAll(attrs);
        allAttrs.addAll(superAttrs);

        Logger.v("apiDDT", "SessionStartEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + allAttrs.size());

        return allAttrs;
    }

}
