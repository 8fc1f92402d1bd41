/*
 * Holds one value reported as untranslated and turns it into a flat JSON object string for the
 * report list. Its fields are fixed when it is built.
 */
package io.selmelor.wovnapp.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value reported as untranslated: its source, its path ("/android" for texts, "/android/img"
 * for images) and four flags.
 */
public class ReportItem implements Item {
    private final String src;
    private final String path;
    private final boolean complex;
    private final boolean hidden;
    private final boolean meta;
    private final boolean app;

    public ReportItem(String src, String path, boolean complex, boolean hidden, boolean meta, boolean app) {
        this.src = src;
        this.path = path;
        this.complex = complex;
        this.hidden = hidden;
        this.meta = meta;
        this.app = app;
    }

    @Override
    public String toJsonString() {
        try {
            // The flags go out as JSON booleans, for example "complex":false. A null src or path
            // is left out of the object, because org.json drops keys put with null.
            return new JSONObject().put("src", src).put("path", path).put("complex", complex)
                    .put("hidden", hidden).put("meta", meta).put("app", app).toString();
        } catch (JSONException e) {
            // All keys are non-null constants, so this branch is only a fallback that yields an
            // empty object instead of throwing.
            return "{}";
        }
    }
}
