package com.garrobex.inputmethod.core.utils;

/**
 * This class gives developers easy access to call stack information.
 * @hide
 */
public final class CallStackUtils {

    private static final String TAG = "i";

    private CallStackUtils() {
        // Non instantiable class.
    }

    /**
     * Return the call stack as a string.
     *
     * @return Call stack as a string.
     */
    public static String getCallStack() {
        // MAX_VALUE - 1 keeps depth + 1 from wrapping negative, which would give an empty string.
        // This overload appears as the first frame listed.
        return getCallStack(Integer.MAX_VALUE - 1);
    }

    /**
     * Return the call stack as a string.
     *
     * @param depth The maximum number of stack frames to include.
     * @return Call stack as a string.
     */
    public static String getCallStack(int depth) {
        StringBuilder result = new StringBuilder();
        try {
            // Thrown only to capture the current stack. Element 0 is this method, so depth n lists
            // up to n callers, and depth 0 or less lists none.
            throw new RuntimeException();
        } catch (RuntimeException e) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            // Skip the first element (this level).
            for (int i = 1; i < stackTrace.length && i < (depth + 1); ++i) {
                result.append(stackTrace[i].toString() + "\n");
            }
            return result.toString();
        }
    }
}
