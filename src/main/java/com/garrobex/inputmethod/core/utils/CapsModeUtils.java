package com.garrobex.inputmethod.core.utils;

import android.text.InputType;
import android.util.Patterns;

import com.garrobex.inputmethod.core.settings.InputSettingsBase;

/**
 * This class provides wrapper methods to handle the automatic capitalization of text
 * @hide
 */
public final class CapsModeUtils {

    /** Whether the code point is a quote, an inverted question or exclamation mark, or opening punctuation */
    private static boolean isQuoteOrPunctuation(final int codePoint) {
        // Any character of Unicode type START_PUNCTUATION, such as ( or [, also counts.
        return codePoint == '"'
                || codePoint == '\''
                || codePoint == 0xBF
                || codePoint == 0xA1
                || Character.getType(codePoint) == Character.START_PUNCTUATION;
    }
    /**
     * This method returns the suggested input mode given the input text and the default input mode, this method also
     * performs automatic capitalisation
     * @param sb The input text
     * @param inputMode The input mode
     * @param inputSettings The input settings
     * @param checkNextChar true to scan from the end of the text without skipping trailing opening punctuation
     * @return The Input Mode calculated by this method.
     */
    public static int getCapsMode(final CharSequence sb,
                                  final int inputMode,
                                  final InputSettingsBase inputSettings,
                                  final boolean checkNextChar) {

        // Without word or sentence capitalization only character capitalization can apply.
        if ((inputMode & (InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)) == 0) {
            return inputMode & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        }

        // Afterwards i is the text length minus any trailing opening quotes or brackets, so "Hi ("
        // gives i = 3. With checkNextChar it is length + 1, which no later pos can equal.
        int i;
        if (checkNextChar) {
            i = sb.length() + 1;
        } else {
            for (i=sb.length(); i > 0; i--) {
                char c = sb.charAt(i - 1);
                if (!isQuoteOrPunctuation(c))
                    break;
            }
        }

        // c starts as a space so that an empty scan still reads as whitespace below.
        char c = ' ';
        int pos = checkNextChar ? i-1 : i;  // check where to start depending on previous character OR the current character
        // Walk back over trailing spaces and tabs. Line breaks are not space characters, so they
        // stop the walk.
        while (pos > 0) {
            c = sb.charAt(pos - 1);
            if (Character.isSpaceChar(c) || c == '\t') {
                pos--;
            } else {
                break;
            }
        }

        // Reached when the text is empty or blank, or ends in a line break. Every requested caps
        // mode applies here.
        if (pos <= 0 || Character.isWhitespace(c)) {
            boolean sawNewline = false;
            if (inputSettings.capitalizeInputAfterComma) {
                // Look further back through the whitespace. A comma followed by a line break, as
                // in "Hello,\n", turns off sentence caps.
                do {
                    if (--pos < 0) {
                        break;
                    }
                    c = sb.charAt(pos);
                    if ('\n' == c) {
                        sawNewline = true;
                    }
                } while (Character.isWhitespace(c));
                if (',' == c && sawNewline) {
                    return inputMode & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                }
            }
            return inputMode & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }

        // No space separates the cursor from the last word: "Hello" gives i = pos = 5. The cursor
        // is inside a word, so only character caps remain.
        if (i == pos) {
            return inputMode & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        }

        // After a space, word caps still apply when sentence caps are not requested.
        if ((inputMode & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) == 0) {
            return inputMode & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }

        if (inputSettings.capitalizeEndOfSentencePunc) {
            // Skip closing quotes and closing punctuation in front of the sentence terminator.
            while (pos > 0) {
                c = sb.charAt(pos - 1);
                if (c != '\"' && c != '\'' && Character.getType(c) != Character.END_PUNCTUATION) {
                    break;
                }
                pos--;
            }
        }
        // Only closing quotes or brackets come before the cursor.
        if (pos <= 0) {
            return inputMode & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        }
        pos--;
        c = sb.charAt(pos);
        // Question and exclamation marks always end a sentence. Word caps are not part of this
        // result.
        if (c == '?' || c == '!') {
            return inputMode & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else if (inputSettings.isPeriod(c) && pos > 0) {
            // An ellipsis of exactly three dots does not end the sentence.
            if (pos >= 2
                    && inputSettings.capitalizeEndOfSentencePunc
                    && sb.subSequence(pos - 2, pos + 1).equals("...")
                    && (pos == 2 || sb.charAt(pos - 3) != '.')) {
                return inputMode & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            }
            // 0 == scan loop state
            // 1 == last char was a letter
            // 2 == last char was a symbol (.)
            // 3 == last char was a symbol (.) followed by a letter
            // 4 == last char was a number
            int state = 0;
            // go back whilst we're still in the sentence
            int processingPos = pos;
            // Scan backwards from the character before the period to tell a sentence end from a
            // number or a dotted letter run.
            final int sentenceCapsMode = inputMode & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            final int noSentenceCapsMode = inputMode & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            while (processingPos > 0) {
                char currChar = sb.charAt(--processingPos);
                switch (state) {
                    case 0:
                        // Anything but a letter here, such as the space in "a .", ends the
                        // sentence. A digit does too unless capitalizeInputAfterComma is set.
                        if (Character.isLetter(currChar)) {
                            state = 1;
                        } else if (Character.isDigit(currChar) && inputSettings.capitalizeInputAfterComma) {
                            state = 4;
                        } else {
                            return sentenceCapsMode;
                        }
                        break;
                    case 1:
                        // A plain word, as in "Hello world.", ends at the space and counts as a
                        // sentence end. A further period starts a dotted run.
                        if (Character.isLetter(currChar)) {
                            state = 1;
                        } else if (inputSettings.isPeriod(currChar)) {
                            state = 2;
                        } else {
                            return sentenceCapsMode;
                        }
                        break;
                    case 2:
                        if (Character.isLetter(currChar)) {
                            state = 3;
                        } else {
                            return sentenceCapsMode;
                        }
                        break;
                    case 3:
                        if (Character.isLetter(currChar)) {
                            state = 3;
                        } else if (inputSettings.isPeriod(currChar)) {
                            state = 2;
                        } else {
                            // check for valid url environment here
                            CharSequence candidateUrl = sb.subSequence(processingPos + 1, pos);
                            // The candidate excludes the final period, so "see x.yz. " tests
                            // "x.yz". Only a WEB_URL match counts as a sentence end.
                            return Patterns.WEB_URL.matcher(candidateUrl).matches()
                                    ? sentenceCapsMode : noSentenceCapsMode;
                        }
                        break;
                    case 4:
                        if (Character.isLetter(currChar)) {
                            state = 1;
                        } else if (Character.isDigit(currChar)) {
                            state = 4;
                        } else {
                            // With capitalizeInputAfterComma set, a number preceded by anything
                            // but a letter or digit, as in "page 3. ", does not end the sentence.
                            return noSentenceCapsMode;
                        }
                        break;
                    default:
                        break;
                }
            }
            // we have reached the start of the buffer
            return state != 0 && state != 3 ? sentenceCapsMode : noSentenceCapsMode;
        }

        // Any other last character, such as a letter or a comma, keeps word caps only.
        return inputMode & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    }


    public static boolean isNoAutoCapType(int type) {
        return 5 == type || 7 == type;
    }
}
