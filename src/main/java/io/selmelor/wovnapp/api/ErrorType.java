package io.selmelor.wovnapp.api;

/**
 * Represents the type of error that has occurred
 */
public enum ErrorType {
    /**
     * Callers can check getErrorType to tell these causes apart.
     */
    UNKNOWN,
    NETWORK,
    INVALID_PARAM,
    PARSE_FAIL,
    NOT_MODIFIED,
    LIMITED_CONNECTION
}
