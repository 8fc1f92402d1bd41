/*
 * Listener given a link to open, or closeScan true with an empty URL to close.
 */
package com.galtarel.android.qrcode.scan.codescanner;

public interface IOnOpenLinkFromScan {
    void onOpenLinkFromScan(String url, boolean closeScan);
}
