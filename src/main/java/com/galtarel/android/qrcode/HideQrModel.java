/*
 * Event payload for the QR-showing flag; WebViewDoneInterface posts it with true.
 */
package com.galtarel.android.qrcode;

public class HideQrModel {
    public Boolean isQrShowing;

    public HideQrModel(Boolean isQrShowing) {
        this.isQrShowing = isQrShowing;
    }
}
