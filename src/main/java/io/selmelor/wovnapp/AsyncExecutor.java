package io.selmelor.wovnapp;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncExecutor {
    private volatile boolean stopped = false;
    private AtomicInteger sequence = new AtomicInteger(0);
    class QueuedTask {
        InstanceTask task;
        int priority;
        int order;
        QueuedTask(InstanceTask task, int priority, int order) {
            this.task = task;
            this.priority = priority;
            this.order = order;
        }
    }
    // Higher priority first, then insertion order
    protected final PriorityBlockingQueue<QueuedTask> queue = new PriorityBlockingQueue<>(11, new Comparator<QueuedTask>() {
        @Override
        public int compare(QueuedTask o1, QueuedTask o2) {
            int rp = Integer.compare(o2.priority, o1.priority);
            if (rp != 0) {
                return rp;
            }
            return Integer.compare(o1.order, o2.order);
        }
    });
    protected TranslationManager wovnInstance;

    AsyncExecutor() {

    }

    /**
     * A null instance permanently stops the executor: queued tasks are dropped and later enqueue,
     * runBlocking and runImmediately calls are ignored.
     */
    void setInstance(final TranslationManager instance) {
        if (instance == null) {
            stopped = true;
            queue.clear();
            return;
        }
        wovnInstance = instance;
        // The worker loops forever and keeps taking tasks after an interrupt or a task that
        // throws.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        QueuedTask task = queue.take();
                        task.task.run(instance);
                    } catch (InterruptedException ex) {
                        Logger.instance.warn("Interrupted while waiting for next task");
                        ex.printStackTrace();
                    } catch (RuntimeException ex) {
                        Logger.instance.error(ex, "Task failed");
                    }
                }
            }
        }, "WovnAsyncThread");
        thread.start();
    }

    void startThread(final TranslationManager instance, String name, final InstanceTask task) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                task.run(instance);
            }
        }, name);
        thread.start();
    }


    void enqueue(final InstanceTask task) {
        if (stopped) {
            return;
        }
        // Priority 100 ranks below blocking tasks at 500.
        queue.add(new QueuedTask(task, 100, sequence.getAndIncrement()));
    }

    /**
     * Needs setInstance to have run with a non-null instance; otherwise only logs an error.
     */
    void startNamedThread(String name, final InstanceTask task) {
        if (wovnInstance != null) {
            startThread(wovnInstance, name, task);
        }else {
            Logger.instance.errorMessage("Failed to start " + name + " thread : Wovn Instance is not ready");
        }
    }
    /**
     * Queued at priority 500 to jump ahead of regular tasks. The caller polls every 10 ms until
     * the worker has taken the item, not until the task has finished. If setInstance was never called
     * with an instance, this waits forever.
     */
    void runBlocking(final InstanceTask task) {
        if (stopped) {
            return;
        }
        QueuedTask item = new QueuedTask(task, 500, sequence.getAndIncrement());
        queue.add(item);
        try {
            while (true) {
                Thread.sleep(10);
                if (!queue.contains(item)) {
                    break;
                }
            }
        } catch (InterruptedException ex) {
            Logger.instance.warn("Interrupted while waiting blocking task process");
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread, bypassing the queue and its ordering.
     */
    void runImmediately(final InstanceTask task) {
        if (stopped) {
            return;
        }
        task.run(wovnInstance);
    }
}
