/*
 * Callback for scanner errors, with one shared SUPPRESS instance.
 */
package com.galtarel.android.qrcode.scan.codescanner;

/**
 * Code scanner error callback
 */
public interface ErrorCallback {
  void onError(Throwable error);

  ErrorCallback SUPPRESS = new Utils.SuppressErrorCallback();
}
