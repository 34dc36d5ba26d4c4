package com.garrobex.ddt;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.List;

/**
 * Integer event status codes run from 1 to 11. No status uses 0.
 */
public class EventStatus {

    

    /**
     * NOT_TRANSMITTED Initial state of an event
     */
    public static final int NOT_TRANSMITTED = 1;

    

    /**
     * IN_PROGRESS The event is in the process of being transmitted.
     */
    public static final int IN_PROGRESS = 2;

    /**
     * TRANSMITTED The event has been sent, processed successfully, and removed.
     */
    public static final int TRANSMITTED = 3;

    

    /**
     * SERVER_ERROR The event is not processed because of some server error.
     */
    public static final int SERVER_ERROR = 4;

    

    /**
     * DO_NOT_TRANSMIT The event is exempt from processing.
     */
    public static final int DO_NOT_TRANSMIT = 5;

    

    /**
     * GC_REMOVED The event was removed from the queue.
     */
    public static final int GC_REMOVED = 6;

    

    /**
     * RAMDUMP_WAIT_USER_ACCEPT A RAMDUMP event is queued for transmission but needs the user's approval before it can proceed.
     */
    public static final int RAMDUMP_WAIT_USER_ACCEPT = 7;

    

    /**
     * RAMDUMP_DO_NOT_TRANSMIT The user has denied permission to the RAMDUMP event.
     */
    public static final int RAMDUMP_DO_NOT_TRANSMIT = 8;

    

    /**
     * USER_CANCELED The user canceled the transmission.
     */
    public static final int USER_CANCELED = 9;

    

    /**
     * CSO_WAIT_USER_UPDATE A specific CSO attachment is queued for transmission but requires the user's approval before it can proceed.
     */
    public static final int CSO_WAIT_USER_UPDATE = 10;
    
    

    /**
     * CORRUPTED The event is corrupted. Updating of status is impossible
     */
    public static final int CORRUPTED = 11;
    
    
    /**
     * List of statuses, which device owner may set to event
     */
    private static final List<Integer> allowedStatuses = Arrays.asList(NOT_TRANSMITTED, DO_NOT_TRANSMIT, RAMDUMP_WAIT_USER_ACCEPT, USER_CANCELED, CSO_WAIT_USER_UPDATE);
    
    /**
     * Written only in the static initializer. isValid and getStatusNameById depend on it, so every
     * new constant needs an entry here.
     */
    private static SparseArray<String> statusNames = new SparseArray<String>();
    
    static {
        statusNames.put(NOT_TRANSMITTED, "NOT_TRANSMITTED");
        statusNames.put(IN_PROGRESS, "IN_PROGRESS");
        statusNames.put(TRANSMITTED, "TRANSMITTED");
        statusNames.put(SERVER_ERROR, "SERVER_ERROR");
        statusNames.put(DO_NOT_TRANSMIT, "DO_NOT_TRANSMIT");
        statusNames.put(GC_REMOVED, "GC_REMOVED");
        statusNames.put(RAMDUMP_WAIT_USER_ACCEPT, "RAMDUMP_WAIT_USER_ACCEPT");
        statusNames.put(RAMDUMP_DO_NOT_TRANSMIT, "RAMDUMP_DO_NOT_TRANSMIT");
        statusNames.put(USER_CANCELED, "USER_CANCELED");
        statusNames.put(CSO_WAIT_USER_UPDATE, "CSO_WAIT_USER_UPDATE");
        statusNames.put(CORRUPTED, "CORRUPTED");
    }
    
    
    /**
     * Check the event status is defined. 
     * @param eventStatus event status
     * @return true if event status is defined.
     */
    public static boolean isValid(int eventStatus) {
        // Returns true exactly for 1 through 11.
        return statusNames.get(eventStatus) != null;
    }
    
    /**
     * Get a {@link String} representation of the event status.
     * @param eventStatus event status
     * @return a string representing the event status, if it is unrecognized or invalid - returns UNKNOWN ID (int representation of eventStatus)
     */
    public static String getStatusNameById(int eventStatus) {
        // For example, 42 gives "UNKNOWN ID (42)", and 0 does the same.
        return statusNames.get(eventStatus, String.format("UNKNOWN ID (%d)", eventStatus));
    }
    
    /**
     * Checks if the eventStatus is allowed.
     * @param eventStatus the id of the {@link EventStatus} of an event
     * @return true, if the eventStatus is allowed, false otherwise
     */
    public static boolean isAllowedStatus(int eventStatus) {
        // Only NOT_TRANSMITTED, DO_NOT_TRANSMIT, RAMDUMP_WAIT_USER_ACCEPT, USER_CANCELED and
        // CSO_WAIT_USER_UPDATE pass. The int is boxed and compared with equals.
        return allowedStatuses.contains(eventStatus);
    }

}
