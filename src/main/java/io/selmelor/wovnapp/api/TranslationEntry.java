package io.selmelor.wovnapp.api;

import io.selmelor.wovnapp.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class corresponds (and is directly parsed from) the translation json
 */
class TranslationEntry {
    /**
     * Only the "data" string is kept; any other field of the entry is ignored.
     */
    private String data;

    /**
     * A missing or non-string "data" is logged and stored as an empty string, so getData never
     * returns null.
     */
    TranslationEntry(JSONObject json) {
        try {
            data = json.getString("data");
        } catch (JSONException e) {
            Logger.instance.warn("TranslationData has no translated data");
            data = "";
        }
    }

    String getData() {
        return data;
    }
}
