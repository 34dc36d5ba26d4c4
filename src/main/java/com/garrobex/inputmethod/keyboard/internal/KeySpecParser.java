/*
 * Static helpers split a key spec at its first unescaped bar. getLabel takes the part before the
 * bar; getOutput takes the part after it, or the whole spec when there is no bar. getCode and
 * getOutputText classify that output. Escapes are removed from the label and the output, except
 * that a !code/ output is kept as written.
 */
package com.garrobex.inputmethod.keyboard.internal;

/**
 * Reads the key specs that layouts and punctuation lists are written in.
 * <ul>
 * <li>{@code "a"}: label a, code of the character a.</li>
 * <li>{@code ":-)"}: label and typed text ":-)", code -4 (a text key).</li>
 * <li>{@code "label|output"}: the label shown, then what the key sends. The output is
 * {@code !code/N} for key code N, one character for its code, or text (code -4).</li>
 * </ul>
 * A backslash takes the next character literally, so {@code "\|"} is a bar.
 */
public final class KeySpecParser {

    /** The code of a key that types text rather than one character. */
    public static final int CODE_OUTPUT_TEXT = -4;

    private static final String CODE_PREFIX = "!code/";

    private KeySpecParser() {
    }

    public static String getLabel(String spec) {
        if (spec == null) {
            return null;
        }
        int bar = indexOfBar(spec);
        return unescape(bar < 0 ? spec : spec.substring(0, bar));
    }

    /**
     * Example: "a" gives 97, "x|!code/-5" gives -5 and "ok|yes" gives -4; a null or empty output
     * gives 0.
     */
    public static int getCode(String spec) {
        String output = getOutput(spec);
        if (output == null || output.isEmpty()) {
            return 0;
        }
        if (output.startsWith(CODE_PREFIX)) {
            // A non-numeric value after the prefix makes Integer.parseInt throw
            // NumberFormatException.
            return Integer.parseInt(output.substring(CODE_PREFIX.length()));
        }
        // Counts code points, not chars, so a single emoji stored as a surrogate pair still gives
        // its own code.
        return output.codePointCount(0, output.length()) == 1 ? output.codePointAt(0) : CODE_OUTPUT_TEXT;
    }

    /** The text a text key types, or null for a key that sends a code. */
    public static String getOutputText(String spec) {
        // The output is parsed twice, once inside getCode and once here.
        return getCode(spec) == CODE_OUTPUT_TEXT ? getOutput(spec) : null;
    }

    private static String getOutput(String spec) {
        if (spec == null) {
            return null;
        }
        int bar = indexOfBar(spec);
        String output = bar < 0 ? spec : spec.substring(bar + 1);
        return output.startsWith(CODE_PREFIX) ? output : unescape(output);
    }

    private static int indexOfBar(String spec) {
        for (int i = 0; i < spec.length(); i++) {
            char c = spec.charAt(i);
            if (c == '\\') {
                // Skips the escaped character, so in the spec x\|y no bar is found and the whole
                // spec is the label.
                i++;
            } else if (c == '|') {
                return i;
            }
        }
        return -1;
    }

    private static String unescape(String text) {
        // Returns the same string object when nothing is escaped.
        if (text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A trailing lone backslash has nothing to escape and is kept as is.
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
