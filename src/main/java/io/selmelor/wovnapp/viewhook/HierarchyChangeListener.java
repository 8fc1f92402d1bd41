package io.selmelor.wovnapp.viewhook;

import android.view.View;
import android.view.ViewGroup;

import io.selmelor.wovnapp.Wovn;

/**
 *  Translates child views when they are added to the observed view group.
 */
class HierarchyChangeListener implements ViewGroup.OnHierarchyChangeListener {

    final ViewTranslateTask viewTranslateTask;

    /**
     * @param viewTranslateTask Task for translate view which is added as children.
     */
    HierarchyChangeListener(ViewTranslateTask viewTranslateTask) {
        this.viewTranslateTask = viewTranslateTask;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // The child is translated with the same screen and config as the task that installed
        // this listener.
        ViewTranslateTask task = viewTranslateTask;
        // This goes through Wovn.translate rather than the task's ViewTranslator, so an added
        // child starts a fresh translation of its own subtree.
        Wovn.translate(child, task.screen, task.config);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        // Do nothing
    }
}
