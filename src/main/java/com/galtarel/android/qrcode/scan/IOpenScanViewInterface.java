/*
 * Callback to open the scan view, with the flag choosing whether progress shows.
 */
package com.galtarel.android.qrcode.scan;

public interface IOpenScanViewInterface {
    void onOpenScanView(boolean isShowProgress);
}
