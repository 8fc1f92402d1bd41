package com.galtarel.android.qrcode.scan.codescanner;

/**
 * Positions for buttons of the code scanner view
 */
public enum ButtonPosition {
  /**
   * Corners of the scanner view, named by start and end rather than left and right.
   */
  TOP_START, TOP_END, BOTTOM_START, BOTTOM_END
}
