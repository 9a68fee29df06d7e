/*
 * Holds process-wide threading state in static fields: a fixed thread pool, an I/O HandlerThread
 * and a Handler on that thread. The pool exists as soon as the class loads. The I/O thread and
 * handler are created only when AdEventBus is first constructed, which is also when getHandler and
 * getIoThread stop returning null.
 */
package com.milavex.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class SdkExecutors {
    private static ExecutorService threadPool = null;
    private static HandlerThread ioThread = null;
    private static Handler uiHandler = null;

    static {
        final int processors = Runtime.getRuntime().availableProcessors();
        final TimeUnit timeUnit = TimeUnit.SECONDS;
        new Handler(Looper.getMainLooper());
        // The pool size is one more than the processor count, for example 5 threads on a 4-core
        // device.
        threadPool = Executors.newFixedThreadPool(processors + 1, new SdkThreadFactory());
    }

    public static Handler setHandler(Handler handler) {
        uiHandler = handler;
        return uiHandler;
    }

    public static HandlerThread setIoThread(HandlerThread thread) {
        ioThread = thread;
        return ioThread;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static HandlerThread getIoThread() {
        return ioThread;
    }

    public static Handler getHandler() {
        return uiHandler;
    }


    /**
     * Returns the same pool as getThreadPool.
     */
    public static ExecutorService getExecutor() {
        return threadPool;
    }

    public static class AdEventBus {
        static private AdEventBus instance = null;
        final ExecutorService executor;

        public ExecutorService getExecutor() {
            return executor;
        }

        /**
         * Submits to the shared pool and discards any Throwable, such as a rejected submission, so
         * callers never see a failure.
         */
        public void execute(Runnable runnable) {
            try {
                executor.submit(runnable);
            } catch (Throwable t) {
            }
        }

        public AdEventBus() {
            new LinkedBlockingQueue<Runnable>();
            executor = SdkExecutors.getThreadPool();
            // Replaces the static I/O thread and handler, which the static getters then return.
            SdkExecutors.setIoThread(new HandlerThread("ioThread"));
            SdkExecutors.getIoThread().start();
            // HandlerThread.getLooper blocks until the started thread has prepared its looper, so
            // the Handler is always bound to a live looper.
            SdkExecutors.setHandler(new Handler(SdkExecutors.getIoThread().getLooper()));
        }

        static public AdEventBus getInstance() {
            if (instance == null) {
                synchronized (AdEventBus.class) {
                    if (instance == null) {
                        instance = new AdEventBus();
                    }
                }
            }
            return instance;
        }

        public Handler getHandler() {
            return SdkExecutors.getHandler();
        }

        public Looper getLooper2() {
            // Depends on getInstance having run first, because ioThread is null until the
            // constructor sets it.
            return SdkExecutors.getIoThread().getLooper();
        }
    }
}
