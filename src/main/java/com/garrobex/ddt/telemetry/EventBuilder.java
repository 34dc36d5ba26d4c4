package com.garrobex.ddt.telemetry;

import android.os.RemoteException;
import android.os.UserHandle;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.DDTError;
import com.garrobex.ddt.uapi.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds different types of events.
 *
 */
public class EventBuilder {

    /**
     * The event being built. Subclasses write their own reserved attributes onto it after the base
     * build.
     */
    protected TelemetryEvent mEvent;

    private String appName;
    private String appVersion;
    private String eventId;
    /**
     * Null means unset. The boxed types keep a step of 0 or exited=false distinct from "not set".
     */
    private String funnel = null;
    private Integer funnelStep = null;
    private Boolean funnelExited = null;
    /**
     * Set only at the end of the base build(); sendEventAsUser refuses to send until then.
     */
    private boolean built = false; // a flag to tell whether the built
    // worked or not and whether its ok to
    // send this event

    /**
     * Creates a new EventBuilder.
     *
     * @param eventType The {@link TelemetryConstants.EventType} of {@link TelemetryEvent} to create.
     * @param clientInfo An instance of {@link ClientInfo} that contains the
     * application name and version.
     * @see TelemetryConstants.EventType
     * @see ClientInfo
     */
    protected EventBuilder(TelemetryConstants.EventType eventType, ClientInfo clientInfo) {
        // clientInfo must be non-null. The name, version and type name are captured now but
        // written to the event only in build().
        appName = clientInfo.getApplicationName();
        appVersion = clientInfo.getApplicationVersion();
        eventId = eventType.getEventTypeName();

        mEvent = new TelemetryEvent(eventType, clientInfo);
    }


    /**
     * Sets the funnel attribute on the event. A funnel is a sequence of
     * {@link #setFunnelStep(int)}s with a final {@link #setFunnelExited(boolean)}.
     *
     * @param funnel A String name for the funnel.
     * @return This {@link EventBuilder} instance with the funnel set.
     */
    public EventBuilder setFunnel(String funnel) {
        this.funnel = funnel;

        return this;
    }


    /**
     * Sets the funnel step attribute on the event. The funnel step must
     * have an associated funnel that is set with {@link #setFunnel(String)}.
     *
     * @param funnelStep The funnel's step.
     * @return This {@link EventBuilder} with the funnel step set.
     */
    public EventBuilder setFunnelStep(int funnelStep) {
        this.funnelStep = funnelStep;

        return this;
    }


    /**
     * Sets the funnel exited attribute on the event. The funnel exited must
     * have an associated funnel that is set with {@link #setFunnel(String)}
     * and a funnel step that is set with {@link #setFunnelStep(int)}.
     *
     * @param funnelExited True if the user is exiting the funnel and false
     * if the user is not or should not exit the funnel.
     * @return This event builder object with the funnel exited set.
     */
    public EventBuilder setFunnelExited(boolean funnelExited) {
        this.funnelExited = funnelExited;

        return this;
    }


    /**
     * Sets an attribute for this event. The key for the attribute must be
     * a String. The type of value may be a number, a boolean, a String,
     * or, a JSONObject. A null value is ignored. Setting a reserved key
     * makes {@link #build()} fail.
     *
     * @param attr The name of the attribute to set.
     * @param value A number, Boolean, String, or JSONObject to set for the
     * attribute's value.
     * @return This {@link EventBuilder} with the attributes set.
     */
    public EventBuilder setAttribute(String attr, Object value) {
        // Null values are dropped rather than stored. A null app name or version therefore reaches
        // build() as a missing attribute.
        if (value == null) {
            return this;
        }

        mEvent.setAttribute(attr, value);

        return this;
    }


    /**
     * Sets several attributes for this event. The key for an attribute
     * must be a String. The value for an attribute may be a number, a
     * boolean, a String, or, a JSONObject. Null values are skipped.
     * Setting a reserved key makes {@link #build()} fail.
     *
     * @param attrs The attributes that should be sent with the event.
     * @return This Event Builder instance with the attributes added to the
     * event.
     */
    public EventBuilder setAttributes(Map<String, Object> attrs) {

        if (attrs == null) {
            return this;
        }

        if (attrs.isEmpty()) {
            return this;
        }

        // Null entries are skipped the same way as in setAttribute. A null or empty map changes
        // nothing.
        for (String key : attrs.keySet()) {
            Object value = attrs.get(key);

            if (value != null) {
                mEvent.setAttribute(key, value);
            }
        }

        return this;
    }


    /**
     * Sends the event.
     *
     * @return True if the event was sent. Otherwise, returns false.
     * @throws RemoteException
     */
    public final boolean sendEvent() throws RemoteException {
        // True only when the event was built and the send reported no error. No user handle is
        // used.
        return (!sendEventAsUser(null).isError());
    }


    /**
     * Sends the event using the provided {@link UserHandle}.
     *
     * @param userHandle The device user's handle. A null handle sends the
     * event without a user handle.
     * @return A {@link DDTError} that indicates whether the event was
     * sent or an error occurred; {@link DDTError#INVALID} if the event
     * has not been built.
     * @throws RemoteException
     */
    public DDTError sendEventAsUser(UserHandle userHandle) throws RemoteException {
        // An unbuilt event is never sent.
        if (!built) {
            return DDTError.INVALID;
        }

        return userHandle == null ? mEvent.send() : mEvent.sendAsUser(userHandle);
    }


    /**
     * The JSON string representation of the event.
     *
     * @return A JSON string representation of the event.
     */
    @Override
    public String toString() {
        return mEvent.toString();
    }


    /**
     * The attribute value for a specified <i>key</i>.
     *
     * @param attr The name of the attribute to retrieve.
     * @return The attribute value for a <i>name</i> key.
     */
    public Object getAttribute(String attr) {
        return mEvent.getAttribute(attr);
    }

    /**
     * Runs before the builder's own reserved values are applied, so only keys the caller set can
     * trip the reserved check.
     */
    private void validate() throws EventValidationException {
        List<String> reservedAttrs = getReservedAttributes();

        Map<String, Object> attrs = mEvent.getSerializableAttrs();

        if (attrs == null) {
            return;
        }

        for (Map.Entry<String, Object> entry : attrs.entrySet()) {
            String key = entry.getKey();
            String value = String.valueOf(attrs.get(key));
            // The check is case-insensitive because reserved names are stored lowercase. "AppName"
            // is rejected just like "appname", with -8.
            if (reservedAttrs.contains(key.toLowerCase())) {
                Logger.e("apiDDT", "Event is invalid: A reserved attribute was set on the event. This is not allowed.");
                throw new EventValidationException(-8);
            }

            // Any value whose text starts with { and ends with } must parse as a JSON object. For
            // example, the String "{x}" fails with -5.
            if (isJsonObjectString(value)) {
                try {
                    new JSONObject(value);
                } catch (JSONException e) {
                    Logger.e("apiDDT", "value " + value + " is not valid JSON");
                    throw new EventValidationException(-5);
                }
            }
        }
    }

    private boolean isJsonObjectString(String value) {
        return (value != null && value.startsWith("{") && value.endsWith("}"));
    }


    /**
     * Builds an event with the provided funnel values and the attributes set
     * with {@link #setAttribute(String, Object)}. This method verifies that no
     * reserved attributes were added with {@link #setAttribute(String, Object)},
     * that the application name and application version are present, and that
     * the funnel entries are consistent.
     *
     * @return This {@link EventBuilder} with the event built.
     * @throws EventValidationException
     */
    public EventBuilder build() throws EventValidationException {
        // Order matters: validation first, then the reserved attributes, then the checks that read
        // those attributes back.
        validate();
        applyReservedAttributes();

        // Absent when ClientInfo held a null name, since setAttribute drops nulls. Null or empty
        // gives -2.
        String appNameCheck = (String) mEvent.getAttribute(TelemetryConstants.APPNAME);
        if (appNameCheck == null || (appNameCheck != null && appNameCheck.isEmpty())) {
            Logger.e("apiDDT", "Event is invalid: Null or empty application name in event");
            throw new EventValidationException(-2);
        }

        String appVerCheck = (String) mEvent.getAttribute(TelemetryConstants.APPVER);
        if (appVerCheck == null || (appVerCheck != null && appVerCheck.isEmpty())) {
            Logger.e("apiDDT", "Event is invalid: Null or empty application version in event");
            throw new EventValidationException(-3);
        }

        // Verify the funnel items in the event are all there and values are not empty
        Boolean funnelExitedCheck = (Boolean) mEvent.getAttribute(TelemetryConstants.FUNNEL_EXITED);
        Integer funnelStepCheck = (Integer) mEvent.getAttribute(TelemetryConstants.FUNNEL_STEP);
        String funnelCheck = (String) mEvent.getAttribute(TelemetryConstants.FUNNEL);

        // Funnel rules, all failing with -6: a set name must be non-empty, a step needs a name,
        // and exited needs both a name and a step.
        if (funnelCheck != null && funnelCheck.isEmpty()) {
            Logger.e("apiDDT", "Event is invalid: The funnel name is empty in event");
            throw new EventValidationException(-6);
        }

        if (funnelStepCheck != null && funnelCheck == null) {
            Logger.e("apiDDT", "Event is invalid: The funnel step was set, but funnel name is not set or is empty in event");
            throw new EventValidationException(-6);
        }

        if (funnelExitedCheck != null && (funnelCheck == null || funnelStepCheck == null)) {
            Logger.e("apiDDT", "Event is invalid: Funnel exited is set but funnel name or step is not");
            throw new EventValidationException(-6);
        }

        built = true;
        return this;
    }

    private void applyReservedAttributes() {
        // All events must have application and version on them
        setAttribute(TelemetryConstants.APPNAME, appName);
        setAttribute(TelemetryConstants.APPVER, appVersion);
        // EVENT_ID holds the type's name, for example "onCustomEvent".
        setAttribute(TelemetryConstants.EVENT_ID, eventId);

        // only set funnel type items if they are valid. This way we
        // don't have a bunch of empty funnel names
        if (funnel != null) {
            setAttribute(TelemetryConstants.FUNNEL, funnel);
        }

        if (funnelStep != null) {
            setAttribute(TelemetryConstants.FUNNEL_STEP, funnelStep);
        }

        if (funnelExited != null) {
            setAttribute(TelemetryConstants.FUNNEL_EXITED, funnelExited);
        }

        Logger.d("apiDDT", "EventBuilder - Completed setReservedAttributesOnEvent");
    }


    /**
     * Retrieves the reserved attributes for this event.
     *
     * @return The reserved attributes for this event.
     */
    public List<String> getReservedAttributes() {

        // EVENT_TIME is reserved even though it is stamped only when the event is sent.
        String[] attrs = new String[] { TelemetryConstants.APPNAME.toLowerCase(), TelemetryConstants.APPVER.toLowerCase(), TelemetryConstants.EVENT_ID.toLowerCase(), TelemetryConstants.EVENT_TIME.toLowerCase(), TelemetryConstants.FUNNEL.toLowerCase(),
                TelemetryConstants.FUNNEL_STEP.toLowerCase() };
        // Arrays.asList gives a fixed-size list, so overrides copy it before adding their own
        // names.
        List<String> allAttrs = Arrays.asList(attrs);

        Logger.v("apiDDT", "EventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + allAttrs.size());

        return allAttrs;
    }

}
