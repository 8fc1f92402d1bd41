package io.selmelor.wovnapp;

/**
 * The function declares to call back the method for getting offline translation progress.
 */
public interface WovnActivateOfflineProgressFunction {
    /**
     * Invoked repeatedly with progress snapshots during offline activation.
     */
    void run(WovnActivateOfflineProgressParameters params);
}
