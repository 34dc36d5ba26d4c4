package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.uapi.Event;

/**
 * Contains enumerations that specify different attribute names and IDs that
 * are reserved for Telemetry events.
 *
 */
public final class TelemetryConstants {
    // The application name
    public static final String APPNAME = "appname"; // the application name
    public static final String APPVER = "appversion"; // the application version
    public static final String EVENT_ID = "eventid"; // the event ID type

    // The Event Data
    public static final String EVENT_DATA = "event_data";
    /**
     * Mixed case. Reserved-key checks compare lowercased forms, so "eventDesc" is matched as
     * "eventdesc".
     */
    public static final String EVENT_DESCRIPTION = "eventDesc";

    public static final String EVENT_TIME = "time"; // stamped on the event when it is sent
    public static final String FUNNEL = "funnel";
    public static final String FUNNEL_STEP = "funnelstep";
    public static final String FUNNEL_EXITED = "funnelExited";
    public static final String ACTIVITY_NAME = "activityName";
    public static final String TIMEOUT = "timeout";

    /**
     * Throws even when reached through reflection, so no instance ever exists.
     */
    private TelemetryConstants() {
        throw new AssertionError("Cannot instantiate TelemetryConstants");
    }

    /**
     * The Telemetry event types, each with its event type ID and name.
     */
    public enum EventType {

        /**
         * The enum for a {@link #CUSTOM} event.
         **/
        CUSTOM(1, "onCustomEvent"),

        /**
         * The enum for a {@link #APPLICATION_START} event.
         **/
        APPLICATION_START(2, "onApplicationStart"),

        /**
         * The enum for a {@link #APPLICATION_END} event.
         **/
        APPLICATION_END(3, "onApplicationEnd"),

        /**
         * The enum for a {@link #APPLICATION_FOREGROUND} event.
         **/
        APPLICATION_FOREGROUND(4, "onApplicationForeground"),

        /**
         * The enum for a {@link #APPLICATION_BACKGROUND} event.
         **/
        APPLICATION_BACKGROUND(5, "onApplicationBackground"),

        /**
         * The enum for a {@link #APPLICATION_ERROR} event.
         **/
        APPLICATION_ERROR(6, "onApplicationError"),

        /**
         * The enum for an {@link #APPLICATION_INSTALLED} event.
         **/
        APPLICATION_INSTALLED(7, "onApplicationInstalled"),

        /**
         * The enum for an {@link #APPLICATION_UNINSTALLED} event.
         **/
        APPLICATION_UNINSTALLED(8, "onApplicationUninstalled"),

        /**
         * The enum for an {@link #APPLICATION_CHANGED} event.
         **/
        APPLICATION_CHANGED(9, "onApplicationChanged"),

        /**
         * The enum for an {@link #STRUCTURED} event.
         **/
        STRUCTURED(10, "onStructuredEvent"),

        /**
         * The enum for an activity-start event.
         **/
        ACTIVITY_START(11, "onActivityStart"),

        /**
         * The enum for an activity-end event.
         **/
        ACTIVITY_END(12, "onActivityEnd"),

        /**
         * The enum for an activity-pause event.
         **/
        ACTIVITY_PAUSE(13, "onActivityPause"),

        /**
         * The enum for a session-start event.
         **/
        SESSION_START(14, "sessionStartEvent"),

        /**
         * The enum for a session-end event.
         **/
        SESSION_END(15, "sessionEndEvent"),

        /**
         * An invalid event type enum.
         **/
        INVALID(Integer.MAX_VALUE, "invalid");

        /**
         * ORed into every ID, so CUSTOM's 1 becomes 0x40000001. INVALID's Integer.MAX_VALUE
         * (0x7FFFFFFF) already has this bit set and stays unchanged.
         */
        private static final int RESERVED_OSVERSION_MASK = 0x40000000;

        private Event event;
        /**
         * Also written as the EVENT_ID attribute value, and it is the string fromEventTypeString
         * maps back to a constant.
         */
        private String eventTypeName;

        /**
         * Each constant creates its Event once, when the enum class is initialised.
         */
        private EventType(int osVersionId, String eventTypeName) {
            this.eventTypeName = eventTypeName;
            event = new Event(RESERVED_OSVERSION_MASK | osVersionId);
        }


        /**
         * Retrieves the event type ID for this {@link EventType}.
         *
         * @return The event type ID for this {@link EventType}.
         */
        public int getEventTypeId() {
            // Delegates to the Event built in the constructor, which was given the ID with the
            // mask bit set.
            return event.getEventTypeId();
        }


        /**
         * Retrieves the event type name for this {@link EventType}.
         *
         * @return The event type name for this {@link EventType}.
         */
        public String getEventTypeName() {
            return eventTypeName;
        }


        /**
         * Retrieves an {@link EventType} associated with the provided <i>eventTypeString</i>.
         * The <i>eventTypeString</i> is the event type name (e.g.,
         * onCustomEvent for {@link #CUSTOM}).
         *
         * @param eventTypeString The event type name.
         * @return The associated {@link EventType}, or {@link #INVALID} if none matches.
         */
        public static EventType fromEventTypeString(String eventTypeString) {
            // A switch on a String throws NullPointerException for null. Each case label must
            // match a constant's eventTypeName exactly, so every new type needs a case here or it
            // maps to INVALID.
            switch (eventTypeString) {
                case "onCustomEvent":
                    return CUSTOM;
                case "onApplicationStart":
                    return APPLICATION_START;
                case "onApplicationEnd":
                    return APPLICATION_END;
                case "onApplicationForeground":
                    return APPLICATION_FOREGROUND;
                case "onApplicationBackground":
                    return APPLICATION_BACKGROUND;
                case "onApplicationError":
                    return APPLICATION_ERROR;
                case "onApplicationInstalled":
                    return APPLICATION_INSTALLED;
                case "onApplicationUninstalled":
                    return APPLICATION_UNINSTALLED;
                case "onApplicationChanged":
                    return APPLICATION_CHANGED;
                case "onStructuredEvent":
                    return STRUCTURED;
                case "onActivityStart":
                    return ACTIVITY_START;
                case "onActivityEnd":
                    return ACTIVITY_END;
                case "onActivityPause":
                    return ACTIVITY_PAUSE;
                case "sessionStartEvent":
                    return SESSION_START;
                case "sessionEndEvent":
                    return SESSION_END;
                // Unknown names, including differently cased ones, give INVALID rather than an
                // exception.
                default:
                    return INVALID;
            }
        }

    } // EventType
}
