/*
 * Load states, including separate outcomes for network errors and cached data.
 */
package io.selmelor.wovnapp;

public enum LoadStatus {
    LOADING,
    LOADED,
    NETWORK_ERROR,

    CACHED,

    ERROR,
}
