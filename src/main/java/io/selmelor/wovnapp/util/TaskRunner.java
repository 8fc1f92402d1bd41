package io.selmelor.wovnapp.util;

public class TaskRunner {
    /**
     * Runs a task that touches views on the main thread.
     */
    public static void submit(Runnable task) {
        // When called on the main thread, the task runs before submit returns.
        ThreadUtils.runOnMainThread(task);
    }
}
