package com.galtarel.android.qrcode.scan;

/**
 * event to close the progress when scan
 */
public class CloseScanProgressEvb {
}
