package io.selmelor.wovnapp;

import android.view.View;
import android.view.ViewParent;

/**
 * Utility class to ignore views.
 */
public class IgnoreViews {

    /**
     * Mark the view as ignored or not ignored
     * @param view View to be marked.
     * @param ignoreIt Whether or not to ignore
     */
    static public void setIgnored(View view, boolean ignoreIt) {
        if (ignoreIt) {
            IgnoredViews.ignore(view);
            int viewId = view.getId();
            // Views without an ID are logged as "-"; others in hex, e.g. "0x7f0a0001".
            String idString = (viewId == View.NO_ID) ? "-" : String.format("0x%x", viewId);
            Logger.instance.verbose(String.format("Ignore set: ID: %s ClassName: %s",
                    idString,
                    view.getClass().getSimpleName()));
        } else {
            IgnoredViews.unignore(view);
        }
    }

    static public boolean hasTag(View view, String tag) {
        return IgnoredViews.isIgnored(view, tag);
    }

    /**
     * Walks up through View parents, starting with the view itself; stops with false at the first
     * parent that is not a View, such as the root's view-root parent.
     */
    static public boolean hasAncestorTag(View view, String tag) {
        View currentView = view;
        while (!hasTag(currentView, tag)) {
            ViewParent aParent = currentView.getParent();
            if (aParent instanceof View) {
                currentView = (View)aParent;
            } else {

                return false;
            }
        }
        return true;
    }

}
