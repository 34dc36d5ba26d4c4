package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An event builder specifically for an activity-start event.
 *
 *
 * @see ActivityEndEventBuilder
 * @see ActivityPauseEventBuilder
 * @see EventBuilder
 *
 */
public class ActivityStartEventBuilder extends EventBuilder {

    /**
     * Null means no activity name; build() then leaves the ACTIVITY_NAME attribute off the event.
     */
    private String activityName = null;


    /**
     * Creates an activity-start event.
     *
     * @param clientInfo The {@link ClientInfo} object that contains the application name and application version.
     * @param activityName The name for this activity.
     */
    public ActivityStartEventBuilder(ClientInfo clientInfo, String activityName) {
        super(TelemetryConstants.EventType.ACTIVITY_START, clientInfo);
        this.activityName = activityName;
    }


    /**
     * Builds an activity-start event.
     *
     * @return An {@link ActivityStartEventBuilder} built with an activity-start event.
     */
    @Override
    public ActivityStartEventBuilder build() throws EventValidationException {
        // The base build must run first. ACTIVITY_NAME is reserved, so setting it before the base
        // validation would fail with -8.
        super.build();

        if (activityName != null) {
            setAttribute(TelemetryConstants.ACTIVITY_NAME, activityName);
        }

        Logger.d("apiDDT", "ActivityStartEventBuilder " + " - Completed build");

        return this;
    }


    /**
     * Retrieves the reserved attributes for this event.
     *
     * @return The reserved attributes for this event.
     */
    @Override
    public List<String> getReservedAttributes() {

        // Lowercased because validation compares lowercased keys; "activityName" is matched as
        // "activityname".
        List<String> attrs = Arrays.asList(TelemetryConstants.ACTIVITY_NAME.toLowerCase());

        List<String> superAttrs = super.getReservedAttributes();


        // The base list comes from Arrays.asList and is fixed-size, so both lists are copied into
        // a new one.
        List<String> allAttrs = new ArrayList<String>(attrs.size() + superAttrs.size());
        allAttrs.addAll(attrs);
        allAttrs.addAll(superAttrs);

        Logger.v("apiDDT", "ActivityStartEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + allAttrs.size());

        return allAttrs;
    }

}
