package com.garrobex.ddt.uapi;

import java.util.EnumSet;

/**
 * Result codes returned by the Diagnostic and Telemetry data transport API calls.
 */

public enum DDTError {
    //definitions of the errors for clients to use


    EVENT_QUEUED(2, "Event Queued"),
    /**
     * Codes below 0 are errors. EVENT_QUEUED at 2 is an outcome, not an error.
     */
    NO_ERROR(0, "No error"),
    SEND_EVENT_ERROR(-1, "An error occurred attempting to send an event to the Service"),
    BIND_TO_SERVICE_ERROR(-2, "Failed to bind to the Service"),
    SEND_REMOTE_EXCEPTION_ERROR(-3, "Remote Exception occurred during sending event"),
    EVENT_DATA_ERROR(-4, "Invalid Event data"),
    EVENT_HANDLER_ERROR(-5, "Event Handler not instantiated"),
    SEND_SECURITY_EXCEPTION_ERROR(-6, "Security Exception occurred during sending event"),
    TELEMETRY_CONSENT_NOT_GRANTED(-7, "Telemetry consent has not been granted"),
    INVALID(-8, "Invalid error");


    /**
     * indicates which telemetry entity generated the error;
     */
    public enum DDTErrorDomain {
        DIAGNOSTICS,
        TELEMETRY
    }

    private int errCode;
    private String description;
    private EnumSet domains;

    DDTError(int errCode, String description) {
        this.errCode = errCode;
        // Every value starts in both domains, so of() is true for either domain until setDomain
        // narrows it.
        domains = EnumSet.allOf(DDTErrorDomain.class);
        this.description = description;
    }

    /**
     * gets the error code associated with this object
     *
     * @return the error code.
     */
    public int getErrCode() {
        return this.errCode;
    }

    /**
     * Indicates whether the errcode is an error or something else. errcodes below 0 are
     * indicators of an error. Non error errcode may indicate information or an outcome
     * that is not an error.
     *
     * @return {@code true} if it is an error, {@code false} otherwise.
     */
    public boolean isError() {
        return errCode < 0;
    }

    /**
     * get the desription attached to the errcode.
     *
     * @return the description.
     */

    public String getDescription() {
        return description;
    }

    /**
     * test to determine the domain in which this error belongs
     *
     * @param ddtErrorDomain indicates an error applies to either diagnostics, telemetry, or both.
     * @return {@code true} if the domain provided matches the domain of the object.
     */

    public boolean of(DDTErrorDomain ddtErrorDomain) {
        return domains.contains(ddtErrorDomain);
    }

    void setDescription(String description) {
        // A null description is ignored and the current one is kept.
        if (description != null) {
            this.description = description;
        }
    }

    void setDomain(DDTErrorDomain ddtErrorDomain) {
        // This replaces the domains rather than adding one, so afterwards the value belongs to
        // exactly one domain. The constant is shared, so the change holds for all later users.
        domains = EnumSet.noneOf(DDTErrorDomain.class);
        domains.add(ddtErrorDomain);
    }

    public static String getDescriptionForErrId(int errorId) {
        // Maps a raw code back to its description. Any unlisted code, -8 included, gets INVALID's
        // description.
        switch (errorId) {
            case 0:
                return NO_ERROR.getDescription();
            case -1:
                return SEND_EVENT_ERROR.getDescription();
            case -2:
                return BIND_TO_SERVICE_ERROR.getDescription();
            case -3:
                return SEND_REMOTE_EXCEPTION_ERROR.getDescription();
            case -4:
                return EVENT_DATA_ERROR.getDescription();
            case -5:
                return EVENT_HANDLER_ERROR.getDescription();
            case -6:
                return SEND_SECURITY_EXCEPTION_ERROR.getDescription();
            case -7:
                return TELEMETRY_CONSENT_NOT_GRANTED.getDescription();
            case 2:
                return EVENT_QUEUED.getDescription();
            default:
                return INVALID.getDescription();
        }
    }
}
