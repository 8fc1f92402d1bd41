package io.selmelor.wovnapp.api;

/**
 * Defines a type of exception which can occur when connecting or calling the API.
 */
public class ApiException extends Exception {

    private ErrorType errorType;

    /**
     * Create a new ApiException which is caused by another exception.
     *
     * @param cause The exception that cause the parent exception.
     */
    public ApiException(Exception cause) {
        // An error type of UNKNOWN is used when the caller gives none.
        this(cause, ErrorType.UNKNOWN);
    }

    /**
     * Create a new ApiException which is caused by another exception.
     *
     * @param cause The exception that cause the parent exception.
     * @param errorType Cause of the exception.
     */
    public ApiException(Exception cause, ErrorType errorType) {
        // The wrapped exception is kept as the cause, so its message and stack trace are still
        // available.
        super(cause);

        this.errorType = errorType;
    }

    /**
     * @return Cause of the exception.
     */
    public ErrorType getErrorType() {
        return errorType;
    }

}
