/*
 * Checked exception that carries an integer error code beside its message, so callers can tell
 * failure cases apart by reading getErrorCode instead of parsing text; each constructor sets both
 * the message and the code.
 */
package com.garrobex.ddt.telemetry.exceptions;

/**
 * <p>
 * A checked exception for handling events
 * validation. It provides 'errorCode' parameter
 * in order to differentiate certain cases.
 * </p>
 */
public class EventValidationException extends Exception {

    /**
     * Codes are negative constants, one per validation failure case.
     */
    public static final int ERR_UNKNOWN = -1;
    public static final int ERR_INVALID_APPNAME = -2;
    public static final int ERR_INVALID_APPVER = -3;
    public static final int ERR_INVALID_EVENTTIME = -4;
    public static final int ERR_INVALID_ARGS = -5;
    public static final int ERR_INVALID_FUNNELNAME = -6;
    public static final int ERR_INVALID_TIMEOUT = -7;
    public static final int ERR_RESERVED_ATTRIBUTE = -8;

    private int errorCode;


    public EventValidationException() {
        // The no-argument form falls back to ERR_UNKNOWN, giving the message "error code is -1".
        this( EventValidationException.ERR_UNKNOWN );
    }

    public EventValidationException( int err ) {
        // The message is built from the code alone, so err -8 yields "error code is -8".
        super( "error code is " + err );
        errorCode = err;
    }

    public EventValidationException( int err, String msg ) {
        super( msg );
        errorCode = err;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
