/*
 * Three possible feature states, including one for features not initialized yet.
 */
package io.selmelor.wovnapp;

public enum FeatureStatus {
    enabled,
    disabled,
    notInitialized
}
