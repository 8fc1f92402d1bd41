package io.selmelor.wovnapp;

/**
 * A unit of work run against the translation manager.
 */
interface InstanceTask {
    /**
     * Receives the executor's TranslationManager, which may be null for runImmediately before
     * setInstance.
     */
    void run(final TranslationManager instance);
}
