package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An event builder specifically for an activity-pause event.
 *
 *
 * @see ActivityStartEventBuilder
 * @see EventBuilder
 *
 */
public class ActivityPauseEventBuilder extends EventBuilder {

    /**
     * Null means no activity name; build() then leaves the ACTIVITY_NAME attribute off the event.
     */
    private String activityName = null;


    /**
     * Creates an activity-pause event.
     *
     * @param clientInfo The {@link ClientInfo} object that contains the application name and application version.
     * @param activityName The name for this activity.
     */
    public ActivityPauseEventBuilder(ClientInfo clientInfo, String activityName) {
        super(TelemetryConstants.EventType.ACTIVITY_PAUSE, clientInfo);
        this.activityName = activityName;
    }


    /**
     * Builds an activity-pause event.
     *
     * @return An {@link ActivityPauseEventBuilder} built with an activity-pause event.
     */
    @Override
    public ActivityPauseEventBuilder build() throws EventValidationException {
        // The base build must run first. ACTIVITY_NAME is reserved, so setting it before the base
        // validation would fail with -8.
        super.build();

        if (activityName != null) {
            setAttribute(TelemetryConstants.ACTIVITY_NAME, activityName);
        }

        Logger.d("apiDDT", "ActivityPauseEventBuilder " + " - Completed build");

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

        Logger.v("apiDDT", "ActivityPauseEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + allAttrs.size());

        return allAttrs;
    }

}
