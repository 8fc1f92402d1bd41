/*
 * Event payload for the close-button flag; WebViewDoneInterface posts it with false.
 */
package com.galtarel.android.qrcode;

public class HideBtnXClose {
    public Boolean isHideBtnX;

    public HideBtnXClose(Boolean isHideBtnX) {
        this.isHideBtnX = isHideBtnX;
    }
}
