/*
 * Categories for translation debug logs, each carrying the readable label that Logger prints in
 * brackets ahead of the debug message.
 */
package io.selmelor.wovnapp;

public enum DebugCategory {
    VIEW("Translate View"),
    MENU("Translate Menu"),
    EVENT("Event Reporting"),
    POLLING("Polling Reporting"),
    LANG_CHANGE("Language Change"),
    REFRESH("Refresh"),
    UNDO("Undo Translation");

    private final String label;

    DebugCategory(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
