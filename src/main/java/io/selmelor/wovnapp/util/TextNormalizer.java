package io.selmelor.wovnapp.util;

public class TextNormalizer {
    /**
     * @return the text without leading and trailing white space, or null for null
     */
    public static String normalize(String text) {
        // trim removes every character up to U+0020, control characters included, but not other
        // Unicode spaces.
        return text != null ? text.trim() : null;
    }
}
