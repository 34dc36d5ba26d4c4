package com.garrobex.basl;

/**
 * Used to allow a caller to notify when a time consuming operation has finished (successfully or
 * not.)
 */
public interface CompletionListener {

    /**
     * Called by the implementer after it has completed it's operation.
     * @param success
     *  True if the operation was successful, false otherwise.
     */
    public void complete(boolean success);
}
