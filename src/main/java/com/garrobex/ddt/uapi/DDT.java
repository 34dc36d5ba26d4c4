package com.garrobex.ddt.uapi;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.provider.Settings;

import com.garrobex.ddt.uapi.afw.AfwHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The base class for Diagnostic and Telemetry data transport API calls
 *
 * <p/>
 * This class must be initialized before using and is the starting point for
 * diagnostic and telemetry calls.
 * <p/>
 * <p/>
 * DDT provides several event handlers to handle Diagnostic and Telemetry events.
 * This is provided in order to provide agregation and enforcement of event rate-limiting and
 * consent logic.
 * </p>
 */
public final class DDT {
    static final String API_TAG = "apiDDT";

    private static Context appContext;
    private static boolean telemetryActive;
    private static DiagnosticsAgent diagnosticsAgent;
    private static Map<Integer, TelemetryAgent> telemetryAgents = new HashMap<>();
    private static String buildType = "unknown";

    private DDT() {
    }

    /**
     * Initializes the DDT API associated with the specified context. Fails
     * if context is null.
     * <p/>
     * Typically on the Application onCreate() in order to have this available
     * for your entire application's lifecycle.
     * <p/>
     * This must be initialized before using Diagnostics and/or Telemetry API calls.
     *
     * @param context
     * @param active
     * @return true if DDT s ready for use; false otherwise
     */
    public static synchronized boolean init(Context context, boolean active) {
        if (context == null) {
            throw new NullPointerException("Context must not be null");
        }

        // Set on every init. Until the first init buildType stays "unknown", which isDebugBuild
        // treats as not a debug build.
        buildType = Build.TYPE;
        // A second init releases the agents of the first one before replacing them.
        if (appContext != null) {
            Logger.i(API_TAG, "Re-initializing, cleanup first");
            shutdown();
        }

        appContext = context;
        telemetryActive = active;
        boolean rc = false;
        diagnosticsAgent = new DiagnosticsAgent(appContext);
        if (active) {
            TelemetryAgent telemetryAgent = new TelemetryAgent(appContext);
            telemetryAgent.init();
            // Integer.MAX_VALUE is the key of the default agent that send and isTelemetryEnabled
            // look up.
            telemetryAgents.put(Integer.MAX_VALUE, telemetryAgent);
            // The non-short-circuit | runs both binds. The result is true if either one succeeded.
            rc = telemetryAgent.bindToService() | diagnosticsAgent.bind();
        } else {
            // With telemetry inactive no telemetry agent is created, so only diagnostics can be
            // sent.
            rc = diagnosticsAgent.bind();
        }
        return rc;
    }

    /**
     * Reports whether DDT is ready for use.
     *
     * @return always true.
     */
    public static boolean isReady() {
        synchronized (DDT.class) {
            return true;
        }
    }

    /**
     * Initializes the DDT API associated with the specified context. Fails
     * if context is null.
     * <p/>
     * Typically on the Application onCreate() in order to have this available
     * for your entire application's lifecycle.
     * <p/>
     * This must be initialized before using Diagnostics and/or Telemetry API calls.
     *
     * @param context
     * @return true if DDT s ready for use; false otherwise
     */
    public static synchronized boolean init(Context context) {
        return init(context, true);
    }

    protected static boolean isDebugBuild() {
        // Only userdebug and eng count as debug builds. Any other type, including "unknown" before
        // init, does not.
        return "userdebug".equalsIgnoreCase(buildType) || "eng".equalsIgnoreCase(buildType);
    }

    /**
     * Use this method to add a custom TelemetryAgent for use with another user.
     * <p/>
     * userHandle can be retrieved using UserManager.getUserProfiles() as below
     * <p/>
     * UserManager userManager = context.getSystemService(Context.USER_SERVICE);
     * List<UserHandle> allProfiles = userManager.getUserProfiles();
     * for (UserHandle handle: allProfiles) {
     * if (userManager.isManagedProfile( handle.hashCode() )) {
     * // This is a managed profile
     * }
     * }
     *
     * @param userHandle  the user handle of the profile that izs being added
     * @param agent       the telemetry agent
     */
    public static synchronized void addUserTelemetryAgent(UserHandle userHandle,
                                                          TelemetryAgent agent) {
        if (agent.isManaged()) {
            throw new IllegalStateException(
                    "addUserTelemetryAgent can only add unmanaged agents");
        }
        // Keyed by the handle's hash code, the same key sendAsUser uses. A second agent for the
        // same handle replaces the first.
        telemetryAgents.put(userHandle.hashCode(), agent);
    }

    /**
     * Shutdown the API
     * <p/>
     * Typically in Application onDestroy() when you are through using the API
     * for your entire application.
     */
    public static synchronized void shutdown() {
        Logger.i(DDT.API_TAG, "Shutting down apiDDT");
        // Removing through the iterator avoids ConcurrentModificationException while the map is
        // emptied.
        Iterator<Integer> it = telemetryAgents.keySet().iterator();
        while (it.hasNext()) {
            telemetryAgents.get(it.next()).unbind();
            it.remove();
        }
        if (diagnosticsAgent != null) {
            diagnosticsAgent.unbind();
        }
        // With no context, isTelemetryEnabled reports false until init is called again.
        appContext = null;
    }

    /**
     * <p/>
     * Send the event depending on the event type.
     * <p/>
     * Send the event to the event handler depending on the event type.
     * </p>
     *
     * @param event the event to send
     * @return the result of sending the event.
     */
    public static synchronized DDTError send(final Event event) {
        return dispatchEvent(event, Integer.MAX_VALUE);
    }

    /**
     * Send the event to the user specified.
     *
     * <p/>
     * UserHandle can be retrieved using UserManager.getUserProfiles() as below
     * <p/>
     * List<UserHandle> allProfiles = userManager.getUserProfiles();
     * for (UserHandle handle: allProfiles) {
     * if (userManager.isManagedProfile( handle.hashCode() )) {
     * //This is a managed profile
     * }
     * }
     *
     * @param event the event to send
     * @param userHandle the handle of the user to send the event to
     *
     * @return the result of sending the event.
     */

    public static synchronized DDTError sendAsUser(final Event event, UserHandle userHandle) {
        return dispatchEvent(event, userHandle.hashCode());
    }

    private static DDTError nullEventError() {
        Logger.i(API_TAG, "Event is null. " + DDTError.EVENT_DATA_ERROR.getDescription());
        return DDTError.EVENT_DATA_ERROR;
    }

    private static void checkAgents(int userId) {

        if (telemetryAgents == null || telemetryAgents.get(userId) == null)
            Logger.e(API_TAG, "Telemetry " + DDTError.EVENT_HANDLER_ERROR.getDescription() +
                    " userId: " + userId);
        if (diagnosticsAgent == null)
            Logger.e(API_TAG,
                    "Diagnostics " + DDTError.EVENT_HANDLER_ERROR.getDescription());
    }

    private static DDTError sendTelemetryEvent(TelemetryAgent telemetryAgent, Event event) {
        DDTError telemetryError = DDTError.NO_ERROR;
        // DDTError values are enum constants shared by the whole process, so setDomain changes the
        // domain that every holder of NO_ERROR sees.
        telemetryError.setDomain(DDTError.DDTErrorDomain.TELEMETRY);
        // The consent check runs only when telemetry is active, since isTelemetryEnabled throws
        // otherwise. In inactive mode the event goes straight to the agent.
        if (telemetryActive && !isTelemetryEnabled()) {
            if (telemetryActive) {
                telemetryError = DDTError.TELEMETRY_CONSENT_NOT_GRANTED;
                Logger.d(API_TAG, "Telemetry Event not sent - "
                                + telemetryError.getDescription());
                telemetryError.setDomain(DDTError.DDTErrorDomain.TELEMETRY);
            }
        } else {
            telemetryError = telemetryAgent.sendEvent(event);
            if (telemetryError.isError()) {
                Logger.e(API_TAG, "Failed to send Telemetry Event - "
                        + telemetryError.getDescription());
                telemetryError.setDomain(DDTError.DDTErrorDomain.TELEMETRY);
            }
        }
        return telemetryError;
    }

    private static DDTError sendDiagnosticsEvent(Event event) {
        DDTError diagError = DDTError.NO_ERROR;
        try {
            diagError = diagnosticsAgent.send(event);
        } catch (Throwable t) {
            Logger.e(DDT.API_TAG, "Failed to send dianostics event" + t.toString());
            diagError = DDTError.SEND_EVENT_ERROR;
        }
        if (diagError.isError()) {
            Logger.e(DDT.API_TAG, "Failed to send dianostics event" +
                    diagError.getDescription());
            diagError.setDomain(DDTError.DDTErrorDomain.DIAGNOSTICS);
        } else {
            Logger.i(DDT.API_TAG, "Done send diag event creator id " + event.getCreatorId());
        }

        return diagError;
    }

    private static synchronized DDTError dispatchEvent(final Event event, int userId) {
        DDTError ddtError = DDTError.NO_ERROR;
        boolean eventHandled = false;

        if (event == null) {
            return nullEventError();
        }

        // Missing agents are only logged, and the matching branch below is skipped.
        checkAgents(userId);

        TelemetryAgent telemetryAgent = (telemetryAgents == null)
                ? null
                : telemetryAgents.get(userId);

        // Telemetry goes first. If it fails, an event that is also diagnostic is not sent to
        // diagnostics.
        if (null != telemetryAgent && event.isTelemetry()) {
            if (!telemetryAgent.isEventsEnabled()) {
                Logger.e(API_TAG, "Not authorized to send telemetry events");
                return DDTError.SEND_SECURITY_EXCEPTION_ERROR;
            }
            ddtError = sendTelemetryEvent(telemetryAgent, event);
            // isError is true only for negative codes, so EVENT_QUEUED counts as sent.
            if (ddtError.isError()) {
                return ddtError;
            }
            eventHandled = true;
        }

        if (diagnosticsAgent != null && event.isDiagnostics()) {
            ddtError = sendDiagnosticsEvent(event);
            if (ddtError.isError()) {
                return ddtError;
            }
            eventHandled = true;
        }

        // Reached when no branch applied, for example for an event of neither kind or when there
        // is no agent for this user.
        if (!eventHandled) {
            Logger.i(DDT.API_TAG, "Event was not a valid handled Event: " + DDTError
                    .EVENT_DATA_ERROR.getDescription());
            ddtError = DDTError.EVENT_DATA_ERROR;
        }
        // If both branches ran, this is the diagnostics result.
        return ddtError;
    }

    /**
     * <p>Answers the question does the current profile allow for events to be sent?
     * This question is answered by evaluating the following:</p>
     * <ul>
     * <li>Are we in a managed profile ?</li>
     * <li>Is the managed profile setting enabled ?</li>
     * <li>Has consent been granted ?</li>
     * <li>Has the quota been exceeded ?</li>
     * </ul>
     * <p>
     * The managed profile setting is a feature that allows a user to enable/disable sending events
     * for a managed profile. The following are returned in this order depending on the conditions
     * listed below:
     * </p>
     * <ol>
     * <li>If DDT is not initialized, there is no default agent or the quota has been exceeded -
     * it returns false.</li>
     * <li>For a managed profile, if the managed profile setting is enabled for the managed
     * profile - it returns true (consent is also required once the consent setting has been
     * accessed).</li>
     * <li>If the managed profile setting is disabled for a managed profile - it returns false.</li>
     * <li>For an un-managed profile, if consent is granted - it returns true.</li>
     * </ol>
     * <p>
     * This API should only be called when telemetry is active. Otherwise, an
     * IllegalStateException will be thrown.
     * </p>
     *
     * @return true if events may be sent from the current profile.
     */
    public static synchronized boolean isTelemetryEnabled() {
        if (!telemetryActive) {
            throw new IllegalStateException(
                    "API only available for managed telemetry agents");
        }
        boolean enabled = false;
        // Returns false before init and after shutdown.
        if (appContext == null) {
            Logger.i(API_TAG, "init DDT to query status");
            return enabled;
        }

        TelemetryAgent telemetryAgent = (null == telemetryAgents)
                ? null
                : telemetryAgents.get(Integer.MAX_VALUE);
        if (null != telemetryAgent) {
            // An exceeded quota disables sending regardless of consent or profile.
            if (!telemetryAgent.isQuotaExceeded()) {
                ContentResolver contentResolver = appContext.getContentResolver();
                // A missing setting reads as 0, meaning not accessed.
                boolean accessed = Settings.Secure.getInt(contentResolver,
                        "bbry_telemetry_consent_accessed", 0) == 1;
                if (AfwHelper.isManagedProfile(appContext)) {
                    Logger.d(API_TAG, "Checking if telemetry is enabled for a managed profile");
                    if (accessed) {
                        /*
                         * If the consent setting has been accessed,
                         * both consent and the managed profile setting need to be true
                         */
                        enabled = telemetryAgent.isConsentGranted() && telemetryAgent.isManagedProfileAllowed();
                    } else {
                        /*
                         * If the consent setting has not been accessed,
                         * we will only look at the managed profile setting.
                         */
                        enabled = telemetryAgent.isManagedProfileAllowed();
                    }
                } else {
                    Logger.d(API_TAG, "Checking if telemetry is enabled for an un-managed profile");

                    enabled = telemetryAgent.isConsentGranted();
                }
            }
        } else {
            Logger.e(API_TAG, "There is no agent for the DEFAULT_USER");
        }

        Logger.d(API_TAG, "Telemetry enabled = " + enabled);
        return enabled;
    }


    /**
     * Provides the status of diagnostics service to the caller.
     *
     * @return a value of -1 if there is no diagnostics agent, or the status of the diagnostics
     * service.
     */
    public static int isDiagnosticsEnabled() {

        // -1 only before the first init, since init creates a diagnostics agent in both active and
        // inactive mode.
        return diagnosticsAgent == null
                ? -1
                : diagnosticsAgent.isDiagnosticsEnabled();
    }
}
