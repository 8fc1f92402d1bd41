/*
 * Holds four text values for a self-scan modal: Japanese and English texts and publish start and
 * end values, each with a plain getter and setter. The publish values are kept as strings, so any
 * date parsing or comparison happens outside this class.
 */
package com.galtarel.android.qrcode.model;

public class SelfScan {

    private String self_scan_modal_text_ja;
    private String self_scan_modal_text_en;
    /**
     * Kept as raw text; nothing here checks its format or that it comes before the end value.
     */
    private String self_scan_modal_text_publish_start;
    private String self_scan_modal_text_publish_end;

    public String getSelf_scan_modal_text_ja() {
        return self_scan_modal_text_ja;
    }

    public void setSelf_scan_modal_text_ja(String self_scan_modal_text_ja) {
        this.self_scan_modal_text_ja = self_scan_modal_text_ja;
    }

    public String getSelf_scan_modal_text_en() {
        return self_scan_modal_text_en;
    }

    public void setSelf_scan_modal_text_en(String self_scan_modal_text_en) {
        this.self_scan_modal_text_en = self_scan_modal_text_en;
    }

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
}
