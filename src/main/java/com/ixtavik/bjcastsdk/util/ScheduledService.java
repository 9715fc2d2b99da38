/*
 * Runs recurring tasks on one background thread and lets callers cancel them by id.
 * addFixedDelayTask assigns the id, schedules the task and records its future in a concurrent map;
 * removeTask looks up the id, cancels the future and drops it from the map.
 */
package com.ixtavik.bjcastsdk.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class ScheduledService {

    private final AtomicInteger taskId = new AtomicInteger(0);
    private final ScheduledExecutorService service;
    private final ConcurrentHashMap<Integer, ScheduledFuture<?>> future = new ConcurrentHashMap<>();

    private ScheduledService() {
        // With one worker thread, tasks run one after another, so a slow task delays the others.
        this.service = new ScheduledThreadPoolExecutor(1);
    }

    public static ScheduledService getInstance() {
        return Instance.SERVICE;
    }

    /**
     * 固定延迟执行定时
     *
     * @param task
     */
    public void addFixedDelayTask(ScheduledTask task) {
        // Ids come from an atomic counter starting at 0, so the first task gets 1; the id is
        // written back into the task for later use with removeTask.
        task.setId(taskId.incrementAndGet());
        ScheduledFuture<?> future = service.scheduleWithFixedDelay(task.getRunnable(), task.getInitialDelay(), task.getPeriod(), task.getUnit());
        this.future.put(task.getId(), future);
    }

    public boolean removeTask(int id) {
        ScheduledFuture<?> result = future.get(id);
        if (result != null) {
            // Passing false lets a run already in progress finish while stopping later runs; the
            // method returns true even for an unknown id.
            result.cancel(false);
            future.remove(id);
        }
        return true;
    }

    private static class Instance {
        public static final ScheduledService SERVICE = new ScheduledService();
    }
}
