package io.selmelor.wovnapp;

/**
 * The function declares a callback registered with {@link Wovn#addCallback(WovnCallbackFunction)}.
 */
@FunctionalInterface
public interface WovnCallbackFunction {
    /**
     * Receives parameters for a registered event.
     */
    void run(WovnCallbackParameters params);
}
