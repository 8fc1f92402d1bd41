package io.selmelor.wovnapp.util;

import android.widget.Adapter;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The item and drop-down layouts an adapter was built with, which ArrayAdapter does not expose, so
 * that a translated copy of the adapter can use the same ones.
 */
public class AdapterTags {
    /**
     * Weak keys, so these maps never keep an adapter reachable after the app drops it.
     */
    private static final Map<Adapter, Integer> layouts = new WeakHashMap<>();
    private static final Map<Adapter, Integer> dropDownLayouts = new WeakHashMap<>();

    /**
     * Records the drop-down layout given with Wovn.setAdapterDropDownLayoutResource.
     */
    public static synchronized void tag(Adapter adapter, int dropDownLayout) {
        // Writes the drop-down map, as setDropDownLayout does.
        dropDownLayouts.put(adapter, dropDownLayout);
    }

    /**
     * Records the item layout given with Wovn.setAdapterLayoutResource.
     */
    public static synchronized void untag(Adapter adapter, int layout) {
        // Writes the item layout map, as setLayout does.
        layouts.put(adapter, layout);
    }

    public static synchronized Integer getLayout(Adapter adapter) {
        // Null when no layout was recorded for this adapter.
        return layouts.get(adapter);
    }

    public static synchronized void setLayout(Adapter adapter, Integer layout) {
        layouts.put(adapter, layout);
    }

    public static synchronized Integer getDropDownLayout(Adapter adapter) {
        return dropDownLayouts.get(adapter);
    }

    public static synchronized void setDropDownLayout(Adapter adapter, Integer dropDownLayout) {
        dropDownLayouts.put(adapter, dropDownLayout);
    }
}
