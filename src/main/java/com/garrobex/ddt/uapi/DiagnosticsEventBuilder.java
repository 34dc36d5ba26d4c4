package com.garrobex.ddt.uapi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticsEventBuilder {

    private DiagnosticsEventBuilder() {
    }

    /**
     * Creates an event header in a format consumable by the DDT library
     * @param eventTypeId numerical id of the event. Range accepted is 0-16383
     * @return Event on success else null
     */
    public static Event createEventHeader(int eventTypeId) {
        // The top bit is set on every id. For example, 5 becomes 0x80000005, a negative int. The
        // accepted range fits in the low 14 bits, so the id never reaches that bit.
        if (eventTypeId >= 0 && eventTypeId <= 16383) {
            return new Event(eventTypeId | (1 << 31));
        }
        return null;
    }

    /**
     * Creates an event header with related content in a format consumable by
     * the DDT library
     * <p>
     * A related payload is composed of a diagnostics commands array encoded
     * as a Json string and a list of integers to be used as arguments for the
     * commands.
     * </p>
     * @param eventTypeId numerical id of the event. Range accepted is 0-16383
     * @param commands diagnostics commands and their arguments encoded as a
     * JSON array string. Ignored unless it is a non-empty JSON array
     * @param arguments list of diagnostics command arguments. Ignored if null
     * or empty
     * @return Event on success else null
     */
    public static Event createEventHeaderWithPayload(int eventTypeId, String commands, List<Integer> arguments) {
        Event source = createEventHeader(eventTypeId);
        if (source == null) {
            return source;
        }

        // An invalid or empty commands string is dropped silently. The event is still returned.
        if (isValidJsonArray(commands)) {
            source.setAttribute(DiagnosticsConstants.COMMAND, commands);
        }

        if (arguments != null && !arguments.isEmpty()) {
            // DiagnosticsAgent accepts only an ArrayList here, so any other List is copied into one.
            source.setAttribute(DiagnosticsConstants.DETAILS, new ArrayList<Integer>(arguments));
        }
        return source;
    }

    /**
     * Creates an event attachment entry in a format consumable by the DDT
     * library
     * @param eventTypeId numerical id of the event being related
     * @param eventUID valid euid of the event to relate
     * @param commands diagnostics commands and their arguments encoded as a
     * JSON string
     * @return Event on success else null
     */
    public static Event createEventAttachment(int eventTypeId, long eventUID, String commands) {
        // Unlike a header with payload, an attachment is rejected outright without valid commands,
        // because the append path requires a command.
        if (!isValidJsonArray(commands)) {
            return null;
        }
        //euid must be positive
        if (eventUID <= 0) {
            return null;
        }
        Event source = createEventHeader(eventTypeId);
        if (source == null) {
            return source;
        }
        // The long is boxed to Long, which is the type DiagnosticsAgent casts back.
        source.setAttribute(DiagnosticsConstants.EUID, eventUID);
        source.setAttribute(DiagnosticsConstants.COMMAND, commands);
        return source;
    }

    private static boolean isValidJsonArray(String jsonArray) {
        // A null or empty string counts as invalid without attempting to parse it.
        if (jsonArray == null || jsonArray.isEmpty()) {
            return false;
        }
        try {
            JSONArray array = new JSONArray(jsonArray);
            if (array.length() == 0) {
                Logger.e("apiDDT", "Empty json array");
                return false;
            }
        } catch (JSONException e) {
            Logger.e("apiDDT", e.toString());
            return false;
        }
        return true;
    }

}
