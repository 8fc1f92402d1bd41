package io.selmelor.wovnapp.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
    /**
     * @param keysAndValues key, value, key, value...
     * @return the pairs in the given order
     */
    public static Map<String, String> of(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // With an odd count the last key is dropped; a repeated key keeps its first position but
        // takes the later value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
