package io.selmelor.wovnapp.util;

import android.text.TextUtils;

import java.util.List;

public class TextNormalizer {
    public static String join(String delimiter, List<String> parts) {
        return TextUtils.join(delimiter, parts);
    }

    /**
     * @return the text without leading and trailing white space, or null for null
     */
    public static String normalize(String text) {
        return text != null ? text.trim() : null;
    }
}
