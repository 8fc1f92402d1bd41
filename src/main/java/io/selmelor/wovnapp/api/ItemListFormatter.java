/*
 * Turns a list of Item objects into one array-style string by calling toJsonString on each item
 * and joining the results with comma and space inside square brackets.
 */
package io.selmelor.wovnapp.api;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ItemListFormatter {

    private final List<Item> items;

    public ItemListFormatter(List<Item> items) {
        this.items = items;
    }

    public String joinItems() {
        List<String> formattedItems = new ArrayList<>();
        int length = items.size();
        for (int i = 0; i < length; i++) {
            formattedItems.add(items.get(i).toJsonString());
        }
        // An empty list gives "[]", and two items whose strings are a and b give "[a, b]".
        return String.format("[%s]", TextUtils.join(", ", formattedItems));
    }
}
