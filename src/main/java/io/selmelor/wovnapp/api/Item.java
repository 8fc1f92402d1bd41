package io.selmelor.wovnapp.api;

/**
 * An entry of a JSON list built by ItemListFormatter.
 */
public interface Item {
    /**
     * The entry as JSON text, placed as one element of the list.
     */
    String toJsonString();
}
