package com.garrobex.inputmethod.learning;

import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.utils.StringUtils;
import com.garrobex.inputmethod.events.InputEvent2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Breaks key events into individual key events, planning insertions/deletions relative to the cursor focus.
 * The plans are returned as {@link EditPlan}s; applying them is left to the caller.
 */
public final class KeyEventPlanner {
    private static final String logTag = "e";

    /**
     * Once set, it stays set until clearDumbMode. While set, buildSteps plans chained events the
     * same way as single ones.
     */
    private boolean dumbMode = false;

    public static final class EditPlan {
        public final InputEvent2 keyEvent;
        // what is returned: an edit plan plus additional info about the applied steps
        public final boolean backspaced;
        public final boolean modified;
        public final boolean trailingSpace;

        private EditPlan(InputEvent2 event, boolean backspaced, boolean modified, boolean trailingSpace) {
            this.keyEvent = event;
            this.backspaced = backspaced;
            this.modified = modified;
            this.trailingSpace = trailingSpace;
        }

    }

    /**
     * @return State flag which indicates if current edit events should not be planned.
     */
    public boolean isDumbMode() {
        return dumbMode;
    }

    public void clearDumbMode() {
        dumbMode = false;
    }

    /**
     * Edit plans dictate deletions and insertions relative to cursor focus.
     *
     * @param bufText        a String of raw characters from the text buffer before the cursor.
     * @param event          the InputEvent2 directing how to edit the text.
     * @param terminator     Whether a trailing space may be kept.
     * @param settings       The keyboard settings.
     * @param isInputApp     Whether the editor is an input application; no trailing space is kept then.
     *
     * @return EditPlan structure dictating how to edit text.
     */
    public EditPlan planEdits(String bufText, InputEvent2 event, boolean terminator, KeyboardSettings settings, boolean isInputApp) {
        // Decides whether an INS_SPACE step actually emits a space event.
        final boolean controlChars = settings.inputAttributes.spaceInsertionEnabled;
        int arraySize;
        EditStep[] editSteps;
        int switchFlag;
        boolean backSpaced = false, spaceInserted = false, modded = false;
        InputEvent2 plannedEvent = event;
        // only key events are planned
        if (!event.isKeyPress())
            return new EditPlan(event, backSpaced, modded, spaceInserted);

        // a trailing space in the buffer is left alone unless a terminator is typed
        if ((bufText.length() > 0) && (bufText.charAt(bufText.length() - 1) == ' ') && !terminator)
            return new EditPlan(event, backSpaced, modded, spaceInserted);

        // check the flag for edit steps
        editSteps = buildSteps(bufText, event.codePoint, settings, event);
        // This is the last index, so it is -1 when there are no steps. In that case the event is
        // returned unchanged with all flags false.
        arraySize = editSteps.length - 1;

        // stop any further processing if we find dumb mode key array type
        if (Arrays.asList(editSteps).contains(EditStep.DUMB_MODE)) {
            dumbMode = true;
            return new EditPlan(event, backSpaced, modded, spaceInserted);
        }

        // carry on unless the only step is inserting the focus
        if ((arraySize > 0) || ((arraySize == 0) && (editSteps[0] != EditStep.INS_FOCUS))) {
            // a trailing space is only kept for a terminator outside input apps
            switchFlag = arraySize;
            // A trailing space step is kept only for a terminator outside input apps. Otherwise it
            // is skipped: [INS_FOCUS, INS_SPACE] then emits only the focus key.
            if (editSteps[switchFlag] == EditStep.INS_SPACE) {
                if (terminator && !isInputApp) {
                    spaceInserted = true;
                } else {
                    switchFlag -= 1;
                }
            }

            // build the event chain from the last step backwards
            for (int i = switchFlag; i >= 0; i--) {
                switch (editSteps[i]) {
                    case INS_FOCUS:
                        plannedEvent = InputEvent2.newKeyEvent(event.codePoint, 0, event.getTimestamp(), i == switchFlag ? null : plannedEvent);
                        modded = true;
                        break;

                    case BACKSPACE:
                        plannedEvent = InputEvent2.newKeyEvent(-1, -5, event.getTimestamp(), i == switchFlag ? null : plannedEvent);
                        modded = true;
                        backSpaced = true;
                        break;

                    case INS_SPACE:
                        if (controlChars) {
                            plannedEvent = InputEvent2.newKeyEvent(' ', 0, event.getTimestamp(), i == switchFlag ? null : plannedEvent);
                            modded = true;
                        }
                        break;
                    default:
                        break;

                }
            }
            // keep the following events of the chain
            if (event.next != null)
                plannedEvent = InputEvent2.appendToChain(plannedEvent, event.next);
        }


        return new EditPlan(plannedEvent, backSpaced, modded, spaceInserted);
    }

    /**
     * Single events, or any event in dumb mode, get at most one leading step, then the focus key,
     * then either DUMB_MODE or a trailing space. Chained events get steps only when the next code
     * point is unplannable.
     */
    private EditStep[] buildSteps(String bufText, int codePoint, KeyboardSettings settings, InputEvent2 event) {
        List<EditStep> steps = new ArrayList<EditStep>();

        final boolean afterTerminator = settings.needsSpaceBefore(codePoint);
        final boolean beforeTerminator = settings.needsSpaceAfter(codePoint);

        if ((event.next == null) || dumbMode) {

            // A space goes first when the buffer has exactly one character, whatever it is, or
            // ends in non-whitespace; an empty buffer gets none. Otherwise a backspace removes
            // trailing whitespace other than a newline, but only when the buffer has at least two
            // characters.
            if (afterTerminator && (((bufText.length()-1) == 0) ||
                    (((bufText.length()-1) > 0) && !Character.isWhitespace(bufText.charAt(bufText.length()-1)))))
                steps.add(EditStep.INS_SPACE);

            else if (beforeTerminator && ((bufText.length()-1) > 0) &&
                    Character.isWhitespace(bufText.charAt(bufText.length()-1)) &&
                    (bufText.charAt(bufText.length()-1) != '\n'))
                steps.add(EditStep.BACKSPACE);

            steps.add(EditStep.INS_FOCUS);

            final String typed = Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : "";
            if (StringUtils.hasComplexText(bufText + typed) || (StringUtils.hasUnplannableText(bufText + typed)))
                steps.add(EditStep.DUMB_MODE);
            else if (beforeTerminator)
                steps.add(EditStep.INS_SPACE);
        } else {
            if (StringUtils.isUnplannable(event.next.codePoint)) {
                steps.add(EditStep.INS_FOCUS);
                steps.add(EditStep.DUMB_MODE);
            }
        }

        return steps.toArray(new EditStep[0]);
    }

    /**
     * planEdits matches these by name, so their order does not matter.
     */
    private enum EditStep {
        BACKSPACE, INS_SPACE, INS_FOCUS, DUMB_MODE
    }
}
