package io.selmelor.wovnapp.viewhook;

import android.view.View;

import io.selmelor.wovnapp.WovnTranslationConfig;
import io.selmelor.wovnapp.util.TaskRunner;

/**
 * The class which translate view
 */

public class ViewTranslator {

    /**
     * This method is intended for recursive call
     *
     * @param view The view which will be translated
     * @param screen The screen name for translation
     * @param config configuration of the translation
     */
    public void translateView(View view, final String screen, final WovnTranslationConfig config) {
        // Each view is handed to the task runner as its own task, so a deep hierarchy is walked
        // one task per view rather than by direct recursion on this thread.
        TaskRunner.submit(new ViewTranslateTask(this, config, view, screen));
    }
}
