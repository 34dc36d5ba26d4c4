package com.garrobex.ddt.telemetry;

/**
 * Provides application attributes that are required by all events.
 *
 */
public class ClientInfo {

    /**
     * Immutable, and neither value is checked here. A null or empty name or version makes build()
     * fail with -2 or -3.
     */
    private final String applicationVersion;
    private final String applicationName;

    /**
     * Creates {@link ClientInfo} for the provided <i>applicationName</i> and
     * <i>applicationVersion</i>.
     *
     * @param applicationName The application name.
     * @param applicationVersion The application version.
     */
    public ClientInfo(String applicationName, String applicationVersion) {
        // Values are kept exactly as given, including null.
        this.applicationVersion = applicationVersion;
        this.applicationName = applicationName;
    }


    /**
     * Retrieves the application name for this {@link ClientInfo}.
     *
     * @return The application name.
     */
    public String getApplicationName() {
        return applicationName;
    }


    /**
     * Retrieves the application version for this {@link ClientInfo}.
     *
     * @return The application version.
     */
    public String getApplicationVersion() {
        return applicationVersion;
    }

}
