/*
 * Event payload holding a nullable flag that asks for a reload.
 */
package com.galtarel.android.qrcode;

public class ReloadHome {
    public Boolean isReload;

    public ReloadHome(Boolean isReload) {
        this.isReload = isReload;
    }
}
