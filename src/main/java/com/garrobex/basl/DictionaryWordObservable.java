package com.garrobex.basl;

import java.util.Collection;

/**
 * This is an abstract class that an element of the Word Data requires to extend.
 */

abstract class DictionaryWordObservable {

    /**
     * Nothing in this class assigns the filename.
     */
    protected String mFilename;
    // Flag marking that the word data is dirty, i.e. has changed
    private volatile boolean mIsMapDirty = false;

    /**
     * Create an Observable instance.
     */
    DictionaryWordObservable() {
    }

    /**
     * Get changed flag.
     */
    boolean isDirty() {
        // The flag is volatile, so a write on one thread is seen by readers on other threads
        // without locking.
        return mIsMapDirty;
    }

    /**
     * Set changed flag.
     * @param aIsDirty Dirty flag.
     */
    void setDirty(boolean aIsDirty) {
        mIsMapDirty = aIsDirty;
    }

    /**
     * Get the associated filename.
     */
    String getFilename() {
        return mFilename;
    }

    /**
     * Convert the data to a basic collection type.
     * @return Collection of DictionaryWord objects.
     */
    abstract Collection<? extends DictionaryWord> asCollection();

    /**
     * Clear all the collected word data.
     */
    abstract void clear();
}
