/*
 * Wraps a bounded ThreadPoolExecutor sized from the CPU count, with two ways to submit: execute
 * falls back when the pool rejects a task, and tryExecute only reports the rejection.
 */
package com.valnolix.ads.common.utils;

import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolHelper {
    public static final int CORE_POOL_SIZE;
    public static final int MAX_POOL_SIZE;


    static {
        // Core is cpu-1 clamped to 2..4 and max is twice core; e.g. 8 CPUs give 4 and 8, and 2
        // CPUs give 2 and 4.
        int cpu = Runtime.getRuntime().availableProcessors();
        int core = Math.min(cpu - 1, 4);
        CORE_POOL_SIZE = Math.max(2, core);
        MAX_POOL_SIZE = CORE_POOL_SIZE * 2;
    }

    public final ThreadPoolExecutor  executor;

    public ThreadPoolHelper() {
        // When 128 tasks are queued and all MAX_POOL_SIZE threads are busy, AbortPolicy throws
        // RejectedExecutionException. allowCoreThreadTimeOut lets even core threads exit after 5
        // seconds idle.
        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                5L, TimeUnit.SECONDS,
                new LinkedBlockingQueue(128),
                new PoolThreadFactory(0),
                new ThreadPoolExecutor.AbortPolicy()
        );
        try {
            poolExecutor.allowCoreThreadTimeOut(true);
        } catch (Throwable e) {
        }
        this.executor = poolExecutor;
    }

    public final void execute(Runnable newTask) {
        try {
            executor.execute(newTask);
        } catch (RejectedExecutionException e) {
            // Rejected tasks run on the calling thread unless it is the main thread
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // On the main thread a rejected task is dropped without notice.
                return;
            }
            newTask.run();
        }
    }

    /**
     * Returns false for a null task or any submission failure, and never runs the task itself.
     */
    public final boolean tryExecute(Runnable newTask) {
        if (newTask == null) {
            return false;
        }
        try {
            executor.execute(newTask);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
