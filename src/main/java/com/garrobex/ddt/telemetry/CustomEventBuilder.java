package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An event builder for a custom event.
 *
 *
 * @see StructuredEventBuilder
 * @see TimedEventBuilder
 *
 */
public class CustomEventBuilder extends TimedEventBuilder {

    /**
     * Null leaves EVENT_DESCRIPTION off the event.
     */
    private String eventDescription = null;


    /**
     * Creates a custom event.
     *
     * @param clientInfo The {@link ClientInfo} object that contains the application name and application version.
     * @param eventDescription The name of this event.
     */
    public CustomEventBuilder(ClientInfo clientInfo, String eventDescription) {
        super(TelemetryConstants.EventType.CUSTOM, clientInfo);
        this.eventDescription = eventDescription;
    }


    /**
     * Builds a custom event.
     *
     * @return A {@link CustomEventBuilder} built with a custom event.
     */
    @Override
    public CustomEventBuilder build() throws EventValidationException {
        // The base build must come first. EVENT_DESCRIPTION is reserved, so a value set before
        // validation would fail it with -8.
        super.build();
        if (eventDescription != null) {
            setAttribute(TelemetryConstants.EVENT_DESCRIPTION, eventDescription);
        }
        Logger.d("apiDDT", "CustomEventBuilder " + " - Completed build");

        return this;
    }


    /**
     * Retrieves the reserved attributes for this event.
     *
     * @return The reserved attributes for this event.
     */
    @Override
    public List<String> getReservedAttributes() {

        // Only EVENT_DESCRIPTION is added here. It is lowercased to match the lowercased
        // comparison in validation.
        List<String> attrs = Arrays.asList(TelemetryConstants.EVENT_DESCRIPTION.toLowerCase());

        List<String> superAttrs = super.getReservedAttributes();


        // Sized to hold both lists. The parent's list may be fixed-size and is not modified.
        List<String> allAttrs = new ArrayList<String>(attrs.size() + superAttrs.size());
        allAttrs.addAll(attrs);
        allAttrs.addAll(superAttrs);

        Logger.v("apiDDT", "CustomEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + allAttrs.size());

        return allAttrs;
    }
}
