/*
 * Callback that Wovn.async runs with a WovnClient once the translation manager is ready.
 */
package io.selmelor.wovnapp;

@FunctionalInterface
public interface WovnAsyncFunction {
    void run(WovnClient client);
}
