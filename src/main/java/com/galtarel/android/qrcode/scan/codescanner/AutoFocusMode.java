package com.galtarel.android.qrcode.scan.codescanner;

/**
 * Auto focus modes of the code scanner camera
 */
public enum AutoFocusMode {
    /**
     * The fragment uses CONTINUOUS; SAFE is the other mode offered.
     */
    SAFE,
    CONTINUOUS
}
