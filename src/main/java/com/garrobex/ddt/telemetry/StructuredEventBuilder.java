package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An event builder for a structured event.
 *
 *
 * @see TimedEventBuilder
 * @see CustomEventBuilder
 *
 */
public class StructuredEventBuilder extends TimedEventBuilder {

    /**
     * These keys are reserved for this builder. Callers set them only through the setters; passing
     * them to setAttribute fails build() with -8.
     */
    public static final String LABEL_ATTR = "label";
    public static final String SOURCE_ATTR = "source";
    public static final String PROPERTY_ATTR = "property";
    public static final String VALUE_ATTR = "value";
    public static final String CATEGORY_ATTR = "category";
    public static final String ACTION_ATTR = "action";

    /**
     * Never null after construction, because a null category or action is stored as "".
     */
    protected String mAction;
    protected String mCategory;
    protected String mDescription;
    private String label = null;
    private String source = null;
    private String property = null;
    /**
     * Holds a boxed Double or Integer, depending on which setValue was called. Null means unset.
     */
    private Object value = null;


    /**
     * Creates a structured event.
     *
     * @param clientInfo The {@link ClientInfo} object that contains the application name and application version.
     * @param category Category is what element of the UI the event is occurring on. Examples are: App, Icon, Category
     * @param action Action is the event that is occurring. Examples are: Click, Drag, Hover
     */
    public StructuredEventBuilder(ClientInfo clientInfo, String category, String action) {
        super(TelemetryConstants.EventType.STRUCTURED, clientInfo);
        mAction = (action == null) ? "" : action;
        mCategory = (category == null) ? "" : category;
        // For example, category "icon" and action "click" give "onIconClick". Empty parts add
        // nothing.
        mDescription = "on" + capitalize(mCategory) + capitalize(mAction);
    }


    /**
     * Set the structured event label.
     *
     * @param label Label is the name or value of the element. Example is the Search Text
     * @return This {@link StructuredEventBuilder} with the structured event label set.
     */
    public StructuredEventBuilder setLabel(String label) {
        this.label = label;

        return this;
    }


    /**
     * Sets the structured event source.
     *
     * @param source Source identifies something about the element. Example is speller_icon
     * @return This {@link StructuredEventBuilder} with the structured event source set.
     */
    public StructuredEventBuilder setSource(String source) {
        this.source = source;

        return this;
    }


    /**
     * Sets the structured event property.
     *
     * @param property This is the state of the element at the time of event. Example is sort order
     * @return This {@link StructuredEventBuilder} with the structured event property set.
     */
    public StructuredEventBuilder setProperty(String property) {
        this.property = property;

        return this;
    }


    /**
     * Sets the numeric value for this structured event.
     *
     * @param value The numeric value.
     * @return This {@link StructuredEventBuilder} with the numeric value for this structured event set.
     */
    public StructuredEventBuilder setValue(double value) {
        // Boxed to Double, so the value attribute keeps a floating-point type; the int overload
        // keeps an Integer.
        this.value = value;

        return this;
    }


    /**
     * Sets the numeric value for this structured event.
     *
     * @param value The numeric value.
     * @return This {@link StructuredEventBuilder} with the numeric value for this structured event set.
     */
    public StructuredEventBuilder setValue(int value) {
        this.value = value;

        return this;
    }


    /**
     * Builds a structured event.
     *
     * @return A {@link StructuredEventBuilder} built with a structured event.
     */
    @Override
    public StructuredEventBuilder build() throws EventValidationException {
        // The base build must come first. Every structured key is reserved, so setting any of them
        // earlier would fail validation with -8.
        super.build();

        // Both category and action are required. A null or empty one gives -5.
        if (mAction.isEmpty() || mCategory.isEmpty() ) {
            Logger.e("apiDDT", "StructedEvent action and category are requried");
            throw new EventValidationException(-5);
        }

        setAttribute(ACTION_ATTR, mAction);
        setAttribute(CATEGORY_ATTR, mCategory);
        setAttribute(TelemetryConstants.EVENT_DESCRIPTION, mDescription);

        if (label != null) {
            setAttribute(LABEL_ATTR, label);
        }
        if (source != null) {
            setAttribute(SOURCE_ATTR, source);
        }
        if (property != null) {
            setAttribute(PROPERTY_ATTR, property);
        }
        if (value != null) {
            setAttribute(VALUE_ATTR, value);
        }
        Logger.d("apiDDT", "StructedEventBuilder " + " - Completed build");

        return this;
    }


    /**
     * Capitalizes a string.
     *
     * @param inStr The String to capitalize.
     * @return The capitalized string.
     */
    private String capitalize(String inStr) {
        // Null or empty gives "", so the description can be built without a null check.
        if (inStr == null || inStr.isEmpty())
        {
            return "";
        }
        // Only the first character changes; "dRAG" becomes "DRAG".
        return Character.toUpperCase(inStr.charAt(0)) + inStr.substring(1);
    }


    /**
     * Retrieves the reserved attributes for this event.
     *
     * @return The reserved attributes for this event.
     */
    @Override
    public List<String> getReservedAttributes() {

        // Includes EVENT_DESCRIPTION, which build() fills with the derived description.
        List<String> attrs = Arrays.asList(ACTION_ATTR.toLowerCase(), CATEGORY_ATTR.toLowerCase(), LABEL_ATTR.toLowerCase(), SOURCE_ATTR.toLowerCase(), PROPERTY_ATTR.toLowerCase(), VALUE_ATTR.toLowerCase(),
                TelemetryConstants.EVENT_DESCRIPTION.toLowerCase());
        List<String> superAttrs = super.getReservedAttributes();

        List<String> allAttrs = new ArrayList<String>(attrs.size() + superAttrs.size());
        allAttrs.addAll(attrs);
        allAttrs.addAll(superAttrs);

        Logger.v("apiDDT", "StructedEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + allAttrs.size());

        return allAttrs;
    }
}
