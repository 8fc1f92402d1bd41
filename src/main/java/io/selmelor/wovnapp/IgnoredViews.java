/*
 * Decides whether a view counts as ignored, either because the view object itself was marked
 * through ignore or because its id appears in an id set. Id sets are keyed by screen name, with
 * the null key holding ids ignored on every screen. isIgnored checks the direct mark first, then
 * the global set, then the screen's set. Both tables are static, so all callers share them.
 */
package io.selmelor.wovnapp;

import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

class IgnoredViews {
    /**
     * Weak keys let a marked view be garbage-collected without a call to unignore.
     */
    private static WeakHashMap<View, Boolean> ignoredViews = new WeakHashMap<>();
    private static HashMap<String, Set<Integer>> ignoredIdsByScreen = new HashMap<>();

    /**
     * Returns the shared map itself, which callers fill; nothing in this class adds to it.
     */
    static HashMap<String, Set<Integer>> getIgnoredIdsByScreen() {
        return ignoredIdsByScreen;
    }

    /**
     * Marks the view first, then passes it to Wovn.applyToView.
     */
    static void ignore(View view) {
        ignoredViews.put(view, true);
        Wovn.applyToView(view);
    }

    private static void logIgnored(View view, String screenName, boolean withID) {
        String idStr = "";
        int viewID = view.getId();
        if (viewID == View.NO_ID) {
            idStr = "-";
        } else {
            // Hex form of the id, e.g. 255 is logged as 0xff.
            idStr = String.format("0x%x", viewID);
        }

        String screenNameStr = (screenName == null) ? "-" : screenName;
        String textContent = (view instanceof TextView) ? ((TextView) view).getText().toString() : "";

        Logger.instance.verbose(
                String.format(
                        "Ignored %sID: %s ClassName: %s ScreenName: %s Text: %s",
                        withID ? "by ID " : "",
                        idStr,
                        view.getClass().getSimpleName(),
                        screenNameStr,
                        textContent
                )
        );
    }

    static boolean isIgnored(View view, String screenName) {
        boolean result = ignoredViews.containsKey(view);
        boolean withID = false;

        if (!result) {
            Set<Integer> ignoredIds;
            // Set before the id lookups, so any match found past this point is logged as "by ID";
            // a direct mark leaves it false.
            withID = true;
            // check globally ignored IDs
            ignoredIds = ignoredIdsByScreen.get(null);
            result = ignoredIds != null && ignoredIds.contains(view.getId());
            // check per screen names ignored IDs
            if (!result && screenName != null) {
                ignoredIds = ignoredIdsByScreen.get(screenName);
                result = ignoredIds != null && ignoredIds.contains(view.getId());
            }
        }

        if (result) {
            logIgnored(view, screenName, withID);
        }

        return result;
    }

    /**
     * Only undoes a direct mark; a view ignored through its id stays ignored.
     */
    static void unignore(View view) {
        ignoredViews.remove(view);
    }
}
