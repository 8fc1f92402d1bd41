/*
 * Event payload holding two nullable flags: one to hide the splash and one for a load error.
 */
package com.galtarel.android.qrcode;

public class HideSplash {
    public Boolean isHideSplash;
    public Boolean isLoadError;

    public HideSplash(Boolean isHideSplash, Boolean isLoadError) {
        this.isHideSplash = isHideSplash;
        this.isLoadError = isLoadError;
    }
}
