/*
 * Names the resource files read from a root directory the caller supplies: each constant holds one
 * bare file name, and getFile resolves that name beneath the given directory.
 */
package com.garrobex.basl;

import com.google.common.base.Preconditions;

import java.io.File;

/**
 * Application resources files to be loaded into Audaptive.
 */
enum LoadConfig {
    WORD_SUBSTITUTIONS("substitutions"),
    DELETED_WORD_SUBSTITUTIONS("deleted_substitutions"),
    PERSONAL_WORDS("personal_words"),;

    private final String mFilename;

    LoadConfig(String filename) {
        mFilename = filename;
    }

    String getFilename() {
        return mFilename;
    }

    /**
     * A null root throws NullPointerException; for example, PERSONAL_WORDS with root dir gives
     * dir/personal_words.
     */
    File getFile(File rootDirectory) {
        Preconditions.checkNotNull(rootDirectory);
        return new File(rootDirectory, mFilename);
    }

    @Override
    public String toString() {
        return "LoadConfig{" +
                "mFilename='" + mFilename + '\'' +
                '}';
    }
}
