package com.galtarel.android.qrcode.scan.codescanner;

import com.google.zxing.Result;

/**
 * Called when the code scanner has decoded a code
 */
public interface DecodeCallback {
  /**
   * ScanQrFragment's implementation switches to the UI thread before touching views.
   */
  void onDecoded( Result result);
}
