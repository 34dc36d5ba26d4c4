package com.garrobex.ddt.telemetry;

import android.os.RemoteException;
import android.os.UserHandle;

import com.garrobex.ddt.uapi.DDT;
import com.garrobex.ddt.uapi.DDTError;
import com.garrobex.ddt.uapi.Event;
import com.garrobex.ddt.uapi.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Telemetry event.
 *
 */
public class TelemetryEvent {

    protected static final String TAG = "apiDDT";

    protected TelemetryConstants.EventType mEventType;
    protected Event mDdtEvent;
    /**
     * Stays 0 until a send returns; after that it holds the wall-clock time taken just after the
     * send.
     */
    protected long mTimeSent;


    /**
     * Creates a Telemetry event.
     *
     * @param eventType The {@link TelemetryConstants.EventType} of the event to create.
     * @param clientInfo The {@link ClientInfo} object that contains the application name and application version.
     */
    protected TelemetryEvent(TelemetryConstants.EventType eventType, ClientInfo clientInfo) {
        // Setting bit 0x40000000 is idempotent, so an ID that already carries it, such as
        // 0x40000001, is unchanged.
        mDdtEvent = new Event(eventType.getEventTypeId() | 0x40000000);
        mEventType = eventType;

        mTimeSent = 0;
    }


    /**
     * Sets the specified attribute on this {@link TelemetryEvent}
     *
     * @param key The name of the attribute to set on this event.
     * @param value The value of the attribute that should be set.
     */
    public void setAttribute(String key, Object value) {
        mDdtEvent.setAttribute(key, value);
    }


    /**
     * Gets the specified attribute on this {@link TelemetryEvent}.
     *
     * @param key The name of the attribute to retrieve.
     * @return The value of the specified <i>key</i> attribute that was set
     * on this event.
     */
    public Object getAttribute(String key) {
        return mDdtEvent.getAttribute(key);
    }


    /**
     * Retrieves the event type.
     *
     * @return The event type for this {@link TelemetryEvent}.
     */
    public TelemetryConstants.EventType getEventType() {
        return mEventType;
    }


    /**
     * Sends this {@link TelemetryEvent} using the application's user.
     *
     * @return The {@link DDTError} result of sending the event.
     * @throws RemoteException
     */
    protected DDTError send() throws RemoteException {
        return sendAsUser(null);
    }


    /**
     * Sends this {@link TelemetryEvent} on the specified user handle, or
     * without one if the handle is null.
     *
     * @param user The {@link UserHandle} to send the event from.
     * @return The {@link DDTError} result of sending the event.
     * @throws RemoteException
     */
    protected DDTError sendAsUser(UserHandle user) throws RemoteException {
        try {
            // Stamped before sending so the time travels with the event. Each send restamps it.
            stampTime();

            DDTError result = user == null ? DDT.send(mDdtEvent) : DDT.sendAsUser(mDdtEvent, user);

            // Reached only when the send returned without throwing.
            mTimeSent = System.currentTimeMillis();
            return result;
        } catch (RuntimeException e) {
            Logger.e(TAG, "Could not send Telemetry Event", e);
            // Logged and rethrown; mTimeSent keeps its previous value.
            throw e;
        }
    }


    /**
     * Retrieves the JSON string representation of this event.
     *
     * @return The JSON string representation of this event.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        String result = "";

        Map<String, Object> attrs = mDdtEvent.getSerializableAttrs();

        for (String key : attrs.keySet()) {
            try {
                // A value that cannot be encoded is logged and left out, and the remaining keys
                // are still written.
                json.put(key, attrs.get(key));
            } catch (JSONException e) {
                Logger.i(TAG, "Could not JSON encode key=" + key + ", value=" + attrs.get(key));
            }
        }

        try {
            // Indented by four spaces. If encoding fails, the result stays empty.
            result = json.toString(4);
        } catch (JSONException e) {
            Logger.e(TAG, "Could not encode Event", e);
        }

        return result;
    }


    /**
     * Retrieves a Telemetry Event from a JSON string.
     *
     * @param rep The JSON string for a Telemetry Event.
     * @return The Telemetry Event represented by the JSON String.
     */
    public static TelemetryEvent fromString(String rep) {
        // Fallback returned when the JSON cannot be parsed or lacks appname, appversion or
        // eventid: an INVALID event with no attributes.
        ClientInfo ci = new ClientInfo("invalid", "invalid");
        TelemetryEvent te = new TelemetryEvent(TelemetryConstants.EventType.INVALID, ci);

        try {
            JSONObject obj = new JSONObject(rep);
            String storedAppName = obj.getString(TelemetryConstants.APPNAME);
            String storedAppVer = obj.getString(TelemetryConstants.APPVER);
            String eventId = obj.getString(TelemetryConstants.EVENT_ID);

            ci = new ClientInfo(storedAppName, storedAppVer);
            te = new TelemetryEvent(TelemetryConstants.EventType.fromEventTypeString(eventId), ci);
            // keys() is fetched anew on each pass and the key is removed. The loop therefore ends
            // once obj is empty and never advances a stale iterator.
            while (obj.keys().hasNext()) {
                String key = obj.keys().next();
                Object value = obj.remove(key);

                // Every key is copied, including appname, appversion, eventid and time.
                te.setAttribute(key, value);
            }
        } catch (JSONException e) {
            Logger.i(TAG, "Could not decode TelemetryEvent");
        }

        return te;
    }


    private void stampTime() {
        mDdtEvent.setAttribute(TelemetryConstants.EVENT_TIME, String.valueOf(System.currentTimeMillis()));
    }


    /**
     * Retrieves the serializable attributes for this Telemetry Event
     *
     * @return The serializable attributes for this Telemetry Event.
     */
    public Map<String, Object> getSerializableAttrs() {
        return mDdtEvent.getSerializableAttrs();
    }
}
