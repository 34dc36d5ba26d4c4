/*
 * Records one commit from the composer so that it can later be undone: the text put in the field,
 * the typed text, the separator, the previous words, the shift state and how the commit happened.
 * A suggestion is active only when it is built with pointers. markNotDecided and deactivate each
 * narrow canRevert, which needs the suggestion to be both active and decided. EMPTY has no
 * pointers, so it can never be reverted.
 */
package com.garrobex.inputmethod.core;

/**
 * A word just committed from the composer, kept so that it can be reverted. typedWord is the text
 * the commit put in the field and committedWord the text that was typed, which a revert puts
 * back.
 */
public class Suggestion {

    /** How the word came to be committed. */
    public enum CommitType {
        DECIDED_WORD, MANUAL_PICK, BATCH_INPUT_WORD, USER_TYPED_WORD
    }

    public static final Suggestion EMPTY = new Suggestion(null, "", "", "", null, 0, CommitType.USER_TYPED_WORD, false);

    public final PointerSet pointers;
    public final CharSequence typedWord;
    public final CharSequence committedWord;
    public final String separator;
    public final PrevWordsInfo prevWordsInfo;
    public final int shiftState;
    public final CommitType commitType;
    /** True when only the start of the composed text was committed. */
    public final boolean partial;
    /** Where the word starts in the field. */
    public int offset;
    public boolean wasAutoInserted;
    /**
     * Starts true, and markNotDecided is the only thing that clears it.
     */
    private boolean decided = true;
    private boolean active;

    public Suggestion(PointerSet pointers, String typed, CharSequence commit, String separator,
                      PrevWordsInfo prevWordsInfo, int shiftState, CommitType commitType,
                      boolean partial) {
        this.pointers = pointers;
        this.typedWord = commit;
        this.committedWord = typed;
        this.separator = separator;
        this.prevWordsInfo = prevWordsInfo;
        this.shiftState = shiftState;
        this.commitType = commitType;
        this.partial = partial;
        // Without pointers the suggestion starts inactive, so canRevert stays false whatever
        // decided holds.
        this.active = pointers != null;
    }

    /** The word was committed as typed, not decided by the engine, so there is nothing to revert to. */
    public void markNotDecided() {
        decided = false;
    }

    public void deactivate() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public boolean canRevert() {
        // Both flags must hold. An active word marked not decided returns false, and so does a
        // decided word after deactivate.
        return active && decided;
    }
}
