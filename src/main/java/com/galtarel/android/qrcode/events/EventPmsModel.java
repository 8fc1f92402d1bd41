/*
 * Holds an events response: a retrieval time, the event list, Japanese and English texts, a QR
 * button switch, and the self-scan modal publish window. Most fields are public; the two
 * publish-window strings are private and reached through getters and setters.
 */
package com.galtarel.android.qrcode.events;

import java.util.ArrayList;

public class EventPmsModel {
    public String retrieved_at;
    public ArrayList<EventSeat> events;
    public String network_condition_text_default_ja;
    public String network_condition_text_default_en;
    public String network_condition_text_entry_ja;
    public String network_condition_text_entry_en;
    public Integer is_enable_qr_button;
    public String qr_button_text_ja;
    public String qr_button_text_en;
    private String self_scan_modal_text_publish_start;
    private String self_scan_modal_text_publish_end;

    public String getSelf_scan_modal_text_publish_start() {
        return self_scan_modal_text_publish_start;
    }

    public void setSelf_scan_modal_text_publish_start(String self_scan_modal_text_publish_start) {
        this.self_scan_modal_text_publish_start = self_scan_modal_text_publish_start;
    }

    public String getSelf_scan_modal_text_publish_end() {
        return self_scan_modal_text_publish_end;
    }

    public void setSelf_scan_modal_text_publish_end(String self_scan_modal_text_publish_end) {
        this.self_scan_modal_text_publish_end = self_scan_modal_text_publish_end;
    }

    /**
     * A missing value counts as off, and only exactly 1 counts as on, so null, 0 and 2 all return
     * false.
     */
    public boolean getIsEnableQrButton(){
        if(is_enable_qr_button == null){
            return false;
        } else {
            return is_enable_qr_button == 1;
        }
    }
}
