/*
 * Schedules delayed tasks either on a main-thread handler or on a shared scheduled executor. A
 * TaskCallback is sent to the main handler, or runs inline when no delay is requested and the
 * caller is already on the main thread. Other tasks go to the override handler when one is set;
 * otherwise they go to TaskExecutors.scheduler, and the resulting future is stored on the task.
 */
package com.milavex.sdk.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class TaskHelper implements TaskScheduler {
    private static Handler mainHandler = new MainTaskHandler(Looper.getMainLooper());
    /**
     * volatile, so a handler set on one thread is seen by schedule on another.
     */
    private static volatile Handler overrideHandler;
    private static final CopyOnWriteArrayList<Object> mPendingRunnables =
            new CopyOnWriteArrayList();

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static Handler setOverrideHandler(Handler h) {
        overrideHandler = h;
        return h;
    }

    @Override
    public void removeMessages(int what, Object object) {
        mainHandler.removeMessages(what, object);
    }

    @Override
    public void schedule(ThreadUtils.DelayedTask runnable, long delay, long millis) {
        Handler serviceHandler;
        try {
            RequestItem item = new RequestItem(runnable);
            if (runnable instanceof ThreadUtils.TaskCallback) {
                ThreadUtils.TaskCallback taskCallback = (ThreadUtils.TaskCallback) runnable;
                // A task that is already cancelled is dropped without being queued.
                if (taskCallback.isCancelled()) {
                    return;
                }
                // The inline path needs both delay and millis to be 0 on the main looper.
                // Exceptions from the callback are swallowed, and other throwables are logged.
                if (delay == 0 && millis == 0 && Looper.myLooper() == Looper.getMainLooper()) {
                    try {
                        taskCallback.callback(null);
                        return;
                    } catch (Exception unused) {
                        return;
                    } catch (Throwable e) {
                        Log.e("TaskHelper", e.toString());
                        return;
                    }
                }
                Message v = mainHandler.obtainMessage(1, item);
                // Both values are added: delay 100 and millis 50 post message 1 with the item 150
                // ms later.
                mainHandler.sendMessageDelayed(v, millis + delay);
                return;
            }
            // For non-callback tasks only delay is used as the wait, and millis is passed on
            // inside SubmitTask or ScheduledTask.
            try {
                if (overrideHandler != null) {
                    serviceHandler = overrideHandler;
                    serviceHandler.postDelayed(new SubmitTask(this, runnable, item, millis),
                            delay);
                    return;
                }
                runnable.mFuture = TaskExecutors.scheduler
                        .schedule(new ScheduledTask(this, item, millis), delay,
                                TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException E) {
                // If the executor rejects the task, for example after shutdown, a warning is
                // logged and the task's future is left unchanged.
                Log.w("TaskHelper", E.toString());
            }


        } catch (Throwable th) {
        }
    }


    /**
     * Each call starts a new LooperThread.
     */
    public static void startScheduleHandler() {
        new LooperThread("ThreadPoolHelper.scheduleHandler").start();
    }
}
