package com.galtarel.android.qrcode.scan.codescanner;

/**
 * Scan modes of the code scanner
 */
public enum ScanMode {
    /**
     * Keep decoding preview frames after each decoded code
     */
    CONTINUOUS
}
