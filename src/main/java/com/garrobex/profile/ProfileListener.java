package com.garrobex.profile;

/**
 * Hears whether communication with the other profile through the Hybrid Agent is possible.
 */
public interface ProfileListener {
    /**
     * @param status 1 when communication became possible, 2 when it stopped
     * @param extra not used, null
     */
    void onProfileStatusChanged(int status, Object extra);
}
