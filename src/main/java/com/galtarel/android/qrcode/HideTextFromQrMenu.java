/*
 * Event payload holding a nullable flag for hiding text in the QR menu.
 */
package com.galtarel.android.qrcode;

public class HideTextFromQrMenu {
    public Boolean isHideText;
    public HideTextFromQrMenu(Boolean isHideText) {
        this.isHideText = isHideText;
    }
}
