/*
 * No-argument callback passed through Wovn's translateView, translateMenu and translateObject
 * calls.
 */
package io.selmelor.wovnapp;

public interface WovnTranslateViewFunction {
    void run();
}
