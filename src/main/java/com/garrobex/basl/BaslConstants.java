package com.garrobex.basl;

/**
 * Holds constants for the BASL package. Only LOCALE_ALL and the two device idle/active actions are
 * visible outside it.
 */
public final class BaslConstants {

    public static final String LOCALE_ALL = "all";
    static final int MAX_AUD_CONTENT_PROVIDER_OPERATIONS = 500;
    static final char AUTO_CAPS_ENABLED = '.';
    static final int AUD_MAX_LENGTH = 48;
    static final int DEFAULT_AUD_FREQUENCY = 250;
    static final boolean DEFAULT_AUTOCAPS_FOR_AUD_WORDS = false;
    static final String LOCALE_SEPARATOR = "_";
    // Pattern for whitespace.
    static final String WHITESPACE_REGEX = "\\s";
    static final String SPACE = " ";
    static final String PERSONAL_WORDS_FILE = "personal_words";
    static final String WORD_SUBSTITUTION_FILE = "substitutions";
    static final String DELETED_SUBSTITUTIONS_FILE = "deleted_substitutions";

    /**
     * Default filename to load macros from (into AUD).
     */
    static final String DEFAULT_MACROS_FILENAME = "macros.json";

    /**
     * Prefix to differentiate dynamic macros from regular macros.
     */
    static final String DYNAMIC_MACRO_PREFIX = "%";

    /**
     * A constant broadcast Intent name which is generated when the Device becomes Idle.
     */
    public static final String ACTION_DEVICE_IDLE =
            DeviceIdleBroadcaster.class.getPackage().getName() + ".action.DEVICE_IDLE";

    /**
     * A constant broadcast Intent name which is generated when the Device becomes Active.
     */
    public static final String ACTION_DEVICE_ACTIVE =
            DeviceIdleBroadcaster.class.getPackage().getName() + ".action.DEVICE_ACTIVE";

    /**
     * Prevents instantiation; the class only holds constants.
     */
    private BaslConstants() {
    }
}
