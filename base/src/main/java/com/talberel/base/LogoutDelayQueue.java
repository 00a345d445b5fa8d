/*
 * Holds one process-wide DelayQueue of logout tasks: producers add or remove tasks here, and a
 * consumer reads the same queue through getQueue once each task's delay runs out.
 */
package com.talberel.base;

import java.util.concurrent.DelayQueue;

public class LogoutDelayQueue {
    private volatile DelayQueue<LogoutDelayTask> queue = new DelayQueue<>();

    public void remove(LogoutDelayTask task) {
        // Removal uses the task's equals, so a task with matching account, ip and channel is
        // removed whatever its time.
        queue.remove(task);
    }

    public static LogoutDelayQueue getInstance() {
        return LogoutDelayQueue.InstanceHolder.INSTANCE;
    }

    public void add(LogoutDelayTask task) {
        queue.put(task);
    }

    public DelayQueue<LogoutDelayTask> getQueue() {
        return queue;
    }

    /**
     * Holder class defers creating the instance until getInstance first loads it.
     */
    private static class InstanceHolder {

        private static LogoutDelayQueue INSTANCE = new LogoutDelayQueue();

    }
}
