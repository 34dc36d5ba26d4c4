/*
 * Holds one loggable event: an int type code whose top two bits flag diagnostics and telemetry,
 * plus a lazily created, insertion-ordered map of named attributes. Callers set and remove
 * attributes by name, and getSerializableAttrs hands the map to TelemetryAgent.buildBundle, which
 * copies it into a Bundle.
 */
package com.garrobex.ddt.uapi;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Event class which wraps the data to be logged via the API
 */
public final class Event
{

	/** eventType flag which identifies this as a Diagnostics event */
	public final static int DIAGNOSTICS_EVENTTYPE_MASK = -2147483648;

	/** eventType flag which identifies this as a Telemetry event */
	public final static int TELEMETRY_EVENTTYPE_MASK = 0x40000000;

	/**
	 * Stays 0 when the Context constructor is used, so such an event is neither diagnostics nor
	 * telemetry and its id is 0.
	 */
	private int eventType = 0;

	/** Map holding all the structured attributes */
	private Map<String, Object> attributes = null;

	/**
	 * Construct a new event
	 * 
	 * @param eventType
	 *            A unique identifier of the event type
	 */
	public Event(final int eventType)
	{
		this.eventType = eventType;
	}

	/**
	 * Create an un-typed event. This can be used in situations where the event type isn't going to be manually set
	 * but other attributes are being used to determine the event type.
	 * 
	 * @param context
	 *            The context from the app creating the event
	 */
	public Event(final Context context)
	{
	}

	/**
	 * Determines if this event is a DIAGNOSTICS type
	 * 
	 * @return True if this is a DIAGNOSTICS type event
	 */
	public boolean isDiagnostics()
	{
		// The diagnostics mask equals Integer.MIN_VALUE, which has only bit 31 set, so any
		// negative eventType passes this test.
		if ((eventType & DIAGNOSTICS_EVENTTYPE_MASK) == DIAGNOSTICS_EVENTTYPE_MASK) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determines if this event is a TELEMETRY type
	 * 
	 * @return True if this is a TELEMETRY type event
	 */
	public boolean isTelemetry()
	{
		// Bit 30 is tested on its own and does not depend on bit 31, so one event can be both
		// diagnostics and telemetry.
		if ((eventType & TELEMETRY_EVENTTYPE_MASK) == TELEMETRY_EVENTTYPE_MASK) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the eventType with the type bits removed (MSB for DIAGNOSTICS and 2nd MSB for TELEMETRY)
	 * 
	 * @return A unique identifier of the event type
	 */
	public int getEventTypeId()
	{
		final boolean isDiagnostics = isDiagnostics();
		final boolean isTelemetry = isTelemetry();

		if (isDiagnostics && isTelemetry) {
			// XOR clears only the bits already known to be set and leaves the id bits. For
			// example, 0xC0000005 has both flags and gives 5, while 0x40000007 takes the telemetry
			// branch and gives 7.
			return eventType ^ DIAGNOSTICS_EVENTTYPE_MASK ^ TELEMETRY_EVENTTYPE_MASK;
		} else if (isDiagnostics) {
			return eventType ^ DIAGNOSTICS_EVENTTYPE_MASK;
		} else if (isTelemetry) {
			return eventType ^ TELEMETRY_EVENTTYPE_MASK;
		} else {
			return eventType;
		}
	}

	/**
	 * Get an attribute from the top level of the event
	 * 
	 * @param name
	 *            Name of the attribute
	 * @return The value of the attribute, or null if not set
	 */
	public Object getAttribute(final String name)
	{
		if ((attributes == null) || (name == null)) {
			return null;
		} else {
			return attributes.get(name);
		}
	}

	/**
	 * Remove an attribute from the top level of the event
	 * 
	 * @param name
	 *            Name of the attribute
	 */
	public void deleteAttribute(final String name)
	{
		if ((name == null) || (attributes == null)) {
			return;
		}
		attributes.remove(name);
	}

	/**
	 * Get the serializable attributes of the event
	 * 
	 * @return Serializable Map the attributes
	 */
	public Map<String, Object> getSerializableAttrs()
	{
		if (attributes == null) {
			// The fresh empty map is returned but not stored, so writes to it are lost. Once an
			// attribute exists, the live map itself is returned, and changes made through it alter
			// the event.
			return new LinkedHashMap<>();
		} else {
			return attributes;
		}
	}

	/**
	 * Get the creator id
	 * 
	 * @return null
	 */
	public String getCreatorId()
	{
		return null;
	}

	/**
	 * Set an attribute at the top level of the event
	 * 
	 * @param name
	 *            Name of the attribute
	 * @param value
	 *            Value of the attribute
	 */
	public void setAttribute(final String name, final Object value)
	{

		// Null names and null values are ignored rather than stored, so a null value can't clear
		// an attribute; deleteAttribute does that.
		if ((name == null) || (value == null)) {
			return;
		}

		if (attributes == null) {
			attributes = new LinkedHashMap<>();
		}
		attributes.put(name, value);

	}

}
