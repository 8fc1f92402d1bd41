/*
 * Writes to the Android log through one shared instance, filtering by a static threshold. A call
 * prints only when the threshold is at or below its own rank, from 4 for errors down to 0 for
 * verbose and the tagged cache, page-info, language and report logs. The default threshold of 0
 * lets everything through; raising it to 5 silences all output.
 */
package io.selmelor.wovnapp;

import android.util.Log;

import java.util.Set;

/**
 * Log utility, log level can be set to suppress logs.
 */
@SuppressWarnings("WeakerAccess")
public class Logger {

    public static Logger instance = new Logger();

    /**
     * For example, 3 keeps warn and error output and drops info, debug and every verbose-level
     * line.
     */
    private static int level = 0;

    private Logger() {
    }

    public void setLevel(int newLevel) {
        level = newLevel;
    }

    public void error(Exception e, String message) {
        if (level <= 4) {
            Log.e("WOVN", message + " " + e.toString());
        }
    }

    public void errorMessage(String message) {
        if (level <= 4) {
            Log.e("WOVN", message);
        }
    }

    public void warn(String message) {
        if (level <= 3) {
            Log.w("WOVN", message);
        }
    }

    public void info(String message) {
        if (level <= 2) {
            Log.i("WOVN", message);
        }
    }

    public void debug(String message) {
        if (level <= 1) {
            Log.d("WOVN", message);
        }
    }

    public void verbose(String message) {
        log("WOVN", message);
    }

    /**
     * The original text is accepted but not written; the message repeats the tag, e.g. "WOVN:
     * [Refresh] Debug-translate: Hello" under tag WOVN.
     */
    public void debugTranslate(DebugCategory category, String original, String result) {
        verbose("WOVN" +
                String.format(": [%s] Debug-translate: %s", category.getLabel(), result));
    }

    public void debugNoTranslate(DebugCategory category, String result) {
        verbose("WOVN" +
                String.format(": [%s] Debug-no-translate: %s", category.getLabel(), result));
    }

    public void logPageInfo(String message) {
        log("WOVN-update", "get page info " + message);
    }

    public void logCache(String message) {
        log("WOVN-cache", message);
    }

    public void logLanguageChange(String old, String newLang) {
        log("WOVN-translated", "change lang " + old + "  ->  " + newLang);
    }

    /**
     * Writes one verbose line per text, so an empty set writes nothing.
     */
    public void logReported(String screenName, String valueType, Set<String> texts) {
        for (String text : texts) {
            log("WOVN", String.format("reported: ScreenName: %s: %s: %s", screenName, valueType, text));
        }
    }

    /**
     * Shared by verbose and the tagged helpers; the tag is a parameter so cache, update and
     * language lines can be told apart in the log.
     */
    private void log(String tag, String message) {
        if (level <= 0) {
            Log.v(tag, message);
        }
    }
}
