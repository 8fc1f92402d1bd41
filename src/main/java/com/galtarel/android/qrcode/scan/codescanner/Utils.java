package com.galtarel.android.qrcode.scan.codescanner;

/**
 * Helpers of the code scanner
 */
final class Utils {
    private Utils() {
    }

    /**
     * Error callback that drops the error
     */
    static final class SuppressErrorCallback implements ErrorCallback {
        /**
         * Errors are dropped unreported, so camera failures only leave the preview empty.
         */
        @Override
        public void onError(Throwable error) {
        }
    }
}
