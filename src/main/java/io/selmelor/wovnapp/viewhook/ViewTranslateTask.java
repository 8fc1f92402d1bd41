/*
 * Translates one view of a tree and fans out to its children. If enabled in the config, it first
 * installs a hierarchy listener so children added later pass through Wovn.translate with this
 * task's screen and config. Then, if enabled, it looks up a menu through a reflective getMenu call
 * and translates it. Last, it hands each current child to ViewTranslator, which submits a new task
 * for it to TaskRunner, so the tree is walked one level per task rather than by direct recursion.
 */
package io.selmelor.wovnapp.viewhook;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import io.selmelor.wovnapp.ErrorReporter;
import io.selmelor.wovnapp.Logger;
import io.selmelor.wovnapp.ReportType;
import io.selmelor.wovnapp.Wovn;
import io.selmelor.wovnapp.WovnTranslationConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The task translate a view.
 */
class ViewTranslateTask implements Runnable {
    final WovnTranslationConfig config;
    final View view;
    final String screen;
    final ViewTranslator viewTranslator;

    ViewTranslateTask(ViewTranslator viewTranslator, WovnTranslationConfig config, View view, String screen) {
        this.viewTranslator = viewTranslator;
        this.config = config;
        this.view = view;
        this.screen = screen;
    }

    @Override
    public void run() {

        // If enabled, set the callback for changes of the view hierarchy.
        if (config.isAutoAddChild()) {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                // A ViewGroup keeps a single hierarchy listener, so this replaces any listener
                // already set on the group.
                viewGroup.setOnHierarchyChangeListener(new HierarchyChangeListener(this));
            }
        }

        // Translate menu
        if (config.isAutoTranslateMenu()) {
            Class<?> viewClass = view.getClass();

            try {
                // getMethod finds only public methods, inherited ones included. A view whose class
                // has no public no-argument getMenu goes to the NoSuchMethodException branch and
                // is skipped.
                Method method = viewClass.getMethod("getMenu");
                Object menu = method.invoke(view);

                // The result is checked because a getMenu method may return some other type, or
                // null.
                if (menu instanceof Menu) {
                    Wovn.translateMenu((Menu) menu, screen);
                }
            } catch (NoSuchMethodException e) {
                // The view has no "getMenu" method. Do nothing.
            } catch (InvocationTargetException | IllegalAccessException e) {
                Logger.instance.errorMessage("failed to get menu from view");
                e.printStackTrace();

                Map<String, String> details = new HashMap<>();
                details.put("viewType", view.getClass().getSimpleName());

                ErrorReporter.instance.error(
                        this,
                        ReportType.invalid,
                        "failed auto menu translation",
                        details,
                        "fail event reporting menu translation while getting menu"
                );
            } catch (Exception e) {
                // Any other failure is logged and reported but not rethrown, so the child loop
                // below still runs for this view.
                Logger.instance.errorMessage("failed to get menu from view with unexpected exception");

                Map<String, String> details = new HashMap<>();
                details.put("viewType", view.getClass().getSimpleName());

                ErrorReporter.instance.error(
                        this,
                        ReportType.unknown,
                        "failed auto menu translation",
                        details,
                        "fail event reporting menu translation with unknown error"
                );
            }
        }

        // If the view is a view group, call this method for its children
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // Children are read when the task runs. Children added afterwards are reached only
            // through the hierarchy listener, and only when isAutoAddChild is on.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                viewTranslator.translateView(child, screen, config);
            }
        }
    }

}
