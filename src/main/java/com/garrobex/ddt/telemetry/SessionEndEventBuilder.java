package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.List;

/**
 * An event builder specifically for a session-end event.
 *
 *
 * @see SessionStartEventBuilder
 * @see EventBuilder
 *
 */
public class SessionEndEventBuilder extends EventBuilder {

    /**
     * Creates a session-end event.
     *
     * @param clientInfo The {@link ClientInfo} object that contains the application name and application version.
     */
    public SessionEndEventBuilder(ClientInfo clientInfo) {
        // No extra fields; only the base attributes are set.
        super(TelemetryConstants.EventType.SESSION_END, clientInfo);
    }

    /**
     * Builds a session end event.
     *
     * @return A {@link SessionEndEventBuilder} built with an session-end event.
     */
    @Override
    public SessionEndEventBuilder build() throws EventValidationException {
        // Adds nothing after the base build. Its checks and reserved keys are the base ones.
        super.build();
        Logger.d("apiDDT", "SessionEndEventBuilder " + " - Completed build");

        return this;
    }


    /**
     * Retrieves the reserved attributes for this event.
     *
     * @return The reserved attributes for this event.
     */
    @Override
    public List<String> getReservedAttributes() {

        // Returns the base list itself, which is fixed-size, so callers cannot add to it.
        List<String> superAttrs = super.getReservedAttributes();

        Logger.v("apiDDT", "SessionEndEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + superAttrs.size());

        return superAttrs;
    }
}
