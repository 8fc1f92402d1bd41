/*
 * Unchecked exception for code scanner failures, so callers need not declare it. Each constructor
 * passes its message, cause and suppression and stack-trace flags straight to RuntimeException.
 */
package com.galtarel.android.qrcode.scan.codescanner;

/**
 * Exception thrown by the code scanner
 */
public final class CodeScannerException extends RuntimeException {
  public CodeScannerException() {
  }

  public CodeScannerException(String message) {
    super(message);
  }

  public CodeScannerException(String message, Throwable cause) {
    super(message, cause);
  }

  public CodeScannerException(Throwable cause) {
    super(cause);
  }

  public CodeScannerException( String message, Throwable cause,
      boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
