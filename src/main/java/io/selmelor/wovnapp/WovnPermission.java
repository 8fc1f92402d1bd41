package io.selmelor.wovnapp;

/**
 * Feature switches passed to Wovn.setPermission.
 */
public enum WovnPermission {
    /**
     * Enable/Disable all features
     */
    all,
    /**
     * Enable/Disable reports of untranslated values
     */
    report,
    /**
     * Enable/Disable dynamic translation
     */
    dynamic,
    /**
     * Enable/Disable error sending
     */
    error
}
