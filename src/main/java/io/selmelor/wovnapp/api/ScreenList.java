/*
 * Reads the optional "screens" array of a JSON object into a list of strings. A missing key leaves
 * the list empty, and a "screens" value that is not an array throws JSONException.
 */
package io.selmelor.wovnapp.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenList {
    private final List<String> screens = new ArrayList<>();

    public ScreenList(String jsonStr) throws JSONException {
        this(new JSONObject(jsonStr));
    }

    private ScreenList(JSONObject json) throws JSONException {
        if (json.has("screens")) {
            JSONArray screensArr = json.getJSONArray("screens");
            int length = screensArr.length();
            for (int i = 0; i < length; i++){
                String screen = screensArr.getString(i);
                screens.add(screen);
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made by callers show up in this object.
     */
    public List<String> getScreens(){
        return screens;
    }
}
