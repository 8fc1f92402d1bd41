package io.selmelor.wovnapp.translator;

import android.view.Menu;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The views and menus that were translated, each with its screen, so that a language change or a
 * refresh translates them again. Keys are weak.
 */
public class ViewRegistry {
    public static class Registry<T> {
        /**
         * Weak keys let a view or menu be collected once nothing else holds it; each item keeps
         * only the screen it was last tracked with.
         */
        private final WeakHashMap<T, String> screens = new WeakHashMap<>();

        public synchronized void track(T item, String screen) {
            screens.put(item, screen);
        }

        public synchronized void remove(T item) {
            screens.remove(item);
        }

        public synchronized Map<T, String> getAll() {
            // The copy holds its keys strongly, so keep it only briefly.
            return new HashMap<>(screens);
        }

        /**
         * @return the items tracked for one of the given (excluded) screens
         */
        public synchronized Map<T, String> getExcluding(Set<String> excluded) {
            Map<T, String> result = new HashMap<>();
            for (Map.Entry<T, String> e : screens.entrySet()) {
                // Keeps only items whose screen is in the set; an empty set gives an empty map.
                if (excluded.contains(e.getValue())) {
                    result.put(e.getKey(), e.getValue());
                }
            }
            return result;
        }
    }

    private final Registry<View> views = new Registry<>();
    private final Registry<Menu> menus = new Registry<>();

    public Registry<View> views() {
        return views;
    }

    public Registry<Menu> menus() {
        return menus;
    }
}
