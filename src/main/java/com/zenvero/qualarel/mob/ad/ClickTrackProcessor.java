/*
 * Sends click-tracking URL requests with retries, holding the tasks in an in-memory queue that a
 * scheduled loop drains about once a second. enqueue admits a task only if its key is not already
 * pending, and persists it through TrackPersistenceManager. drainQueue starts the requests that
 * are due, and the HTTP callbacks lead to onTaskComplete, handleResponse or handleFailure. Each
 * task that finishes (by success, client error, expiry or running out of retries) leaves
 * pendingKeys, is reported to the dispatcher and fires its registered callback, if one exists.
 */
package com.zenvero.qualarel.mob.ad;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import tracking.TrackingCallbackInvoker;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import util.ErrorLogger;

import net.HttpResponse;
import net.HttpTask;

public class ClickTrackProcessor {

    public final ConcurrentLinkedQueue clickQueue;
    private static final String CLICK_STAGE_CLICK = "click";
    private static final String CLICK_STAGE_DEEP_SUCCESS = "deep_success";
    private static final String CLICK_STAGE_DEEP_FAIL = "deep_fail";
    /**
     * Keys of tasks that are queued or in progress. It is a concurrent set, so enqueue can
     * deduplicate from any thread.
     */
    public final Set pendingKeys;
    public final AtomicBoolean running;
    public final ScheduledExecutorService executor;
    public final TrackPersistenceManager dispatcher;
    /**
     * Callbacks looked up by a task's callback string when the task finishes.
     */
    public final ConcurrentHashMap callbacksByKey;


    /**
     * Holder idiom: the singleton is built on first access, and class initialization makes that
     * construction thread-safe.
     */
    public abstract static class InstanceHolder {
        public static final ClickTrackProcessor INSTANCE = new ClickTrackProcessor();
    }

    public static ClickTrackProcessor getInstance(Context context) {
        ClickTrackProcessor instance = InstanceHolder.INSTANCE;
        // This runs on every call, not only the first, and hands the shared set and queue to the
        // dispatcher each time.
        instance.dispatcher.init(context, instance.pendingKeys, instance.clickQueue);
        return instance;
    }

    public ClickTrackProcessor() {
        clickQueue = new ConcurrentLinkedQueue();
        pendingKeys = Collections.newSetFromMap(new ConcurrentHashMap());
        running = new AtomicBoolean(false);
        // At least two threads, or one per core on devices with more cores.
        int threadCount = Math.max(2, Runtime.getRuntime().availableProcessors());
        executor = Executors.newScheduledThreadPool(threadCount);
        // Persisted records cover the three click stages. The last argument is one day in
        // milliseconds.
        dispatcher = new TrackPersistenceManager(new String[]{CLICK_STAGE_CLICK, CLICK_STAGE_DEEP_SUCCESS, CLICK_STAGE_DEEP_FAIL}, 86400000L);
        callbacksByKey = new ConcurrentHashMap();

        // Starts the self-rescheduling drain loop only when the flag flips from false to true.
        if (running.compareAndSet(false, true)) {
            processQueue();
        }
    }

    /**
     * Runs one drain pass, then the finally block schedules the next pass one second later, so an
     * exception in a pass does not end the loop.
     */
    public final void processQueue() {
        if (!running.get()) {
            return;
        }
        try {
            drainQueue();
        } catch (Throwable throwable) {
            ErrorLogger.log("ClickTrackQueueProcessor", throwable);
        } finally {
            if (running.get()) {
                executor.schedule(this::processQueue, 1000L, TimeUnit.MILLISECONDS);
            }

        }
    }


    public final void drainQueue() {
        try {
            // The size is read once, so tasks put back during this pass are handled in the next
            // pass instead of being polled again in an endless loop.
            int size = clickQueue.size();
            if (size == 0) {
                return;
            }
            for (int i = 0; i < size; i++) {
                TrackQueueProcessor.TrackTask task = (TrackQueueProcessor.TrackTask) clickQueue.poll();
                if (task == null) {
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                // Not yet due after a backoff, so the task goes back to the tail.
                if (currentTimeMillis < task.nextRetryTime) {
                    clickQueue.offer(task);
                } else if (task.expireTime > 0L && currentTimeMillis > task.expireTime) {
                    task.inFlight = false;
                    String keyValue = (task.key != null && !TextUtils.isEmpty(task.key)) ? task.key : task.url;
                    pendingKeys.remove(keyValue);
                    dispatcher.onTrackEvent(task);
                    invokeCallback(task);
                } else if (currentTimeMillis - task.startTime < task.intervalMs && task.retryCount < task.maxRetries) {
                    startRequest(task);
                } else {
                    task.inFlight = false;
                    String keyValue = (task.key != null && !TextUtils.isEmpty(task.key)) ? task.key : task.url;
                    pendingKeys.remove(keyValue);
                    dispatcher.onTrackEvent(task);
                    invokeCallback(task);
                }
            }
        } catch (Throwable throwable) {
            ErrorLogger.log("ClickTrackQueueProcessor", throwable);
        }
    }

    public final void invokeCallback(TrackQueueProcessor.TrackTask task) {
        String callbackKey = task.callback;
        if (callbackKey == null) {
            return;
        }
        TrackingCallbackInvoker.invoke(callbacksByKey.get(callbackKey));
    }

    /**
     * Success path: the task is finished with inFlight set to true, whereas each give-up path sets
     * it to false before reporting. The response body is ignored.
     */
    public final void onTaskComplete(TrackQueueProcessor.TrackTask task, String ignore) {
        try {
            task.inFlight = true;
            String keyValue = task.key != null && !TextUtils.isEmpty(task.key) ? task.key : task.url;
            pendingKeys.remove(keyValue);
            dispatcher.onTrackEvent(task);
            invokeCallback(task);
        } catch (Throwable throwable) {
            ErrorLogger.log("ClickTrackQueueProcessor", throwable);
            // If reporting fails, the task goes through the retry path instead.
            handleFailure(task);
        }
    }

    /**
     * Retries only inside the task's window: before expireTime when one is set, otherwise within
     * intervalMs of startTime, and only while retryCount < maxRetries. The delay doubles with each
     * retry: retryCount 1 waits 2 s, 2 waits 4 s and 3 waits 8 s.
     */
    public final void handleFailure(TrackQueueProcessor.TrackTask task) {
        task.inFlight = false;
        long currentTimeMillis = System.currentTimeMillis();
        // Retry with exponential backoff while the task is still within its time window.
        if ((task.expireTime > 0L
                ? currentTimeMillis <= task.expireTime
                : currentTimeMillis - task.startTime < task.intervalMs)
                && task.retryCount < task.maxRetries) {
            task.retryCount++;
            task.nextRetryTime = currentTimeMillis + (long) (Math.pow(2.0, task.retryCount) * 1000.0);
            // The new retry state is persisted before the task is put back in the queue.
            dispatcher.updateRecord(task);
            clickQueue.offer(task);
            return;
        }
        String keyValue = task.key != null && !TextUtils.isEmpty(task.key) ? task.key : task.url;
        pendingKeys.remove(keyValue);
        dispatcher.onTrackEvent(task);
        invokeCallback(task);
    }

    public final void handleResponse(TrackQueueProcessor.TrackTask task, HttpResponse response) {
        // A null response becomes -1, which falls through to handleFailure.
        int statusCode = response != null ? response.statusCode : -1;
        try {
            // Client errors (400 to 499) are final and are not retried.
            if (statusCode >= 400 && statusCode < 500) {
                task.inFlight = false;
                String keyValue = task.key != null && !TextUtils.isEmpty(task.key) ? task.key : task.url;
                pendingKeys.remove(keyValue);
                dispatcher.onTrackEvent(task);
                invokeCallback(task);
            } else if (statusCode == 302) {
                String location = "";
                Map<String, List<String>> headers = response != null ? response.headers : null;
                List<String> locations = headers != null ? headers.get("Location") : null;
                if (locations != null && !locations.isEmpty()) {
                    String temp = locations.get(0);
                    if (temp != null) {
                        location = temp;
                    }
                }
                if (location.startsWith("http://") || location.startsWith("https://")) {
                    task.url = location;
                }

                clickQueue.offer(task);
            } else {
                handleFailure(task);
            }
        } catch (Throwable throwable) {
            ErrorLogger.log("ClickTrackQueueProcessor", throwable);
            handleFailure(task);
        }
    }

    /**
     * Returns true only when the task is newly accepted. An empty url, or a key that is already
     * pending, returns false, and the task is neither saved nor queued.
     */
    public final boolean enqueue(TrackQueueProcessor.TrackTask task, String stage) {
        if (TextUtils.isEmpty(task.url)) {
            return false;
        }
        task.stage = stage;
        if (TextUtils.isEmpty(task.key)) {
            // With no key, the url becomes the dedup key, so two keyless tasks with the same URL
            // collapse into one.
            task.key = task.url;
        }

        String keyValue = !TextUtils.isEmpty(task.key) ? task.key : task.url;
        boolean isFirst = pendingKeys.add(keyValue);
        if (isFirst) {
            dispatcher.saveRecord(task);
            clickQueue.offer(task);
            return true;
        }
        return false;
    }

    public final void startRequest(TrackQueueProcessor.TrackTask task) {
        if (TextUtils.isEmpty(task.url)) {
            return;
        }
        try {
            // Reads HttpTask's shared handler; the value itself is not used here.
            Handler handler = HttpTask.handler;
            HttpTask.HttpTaskBuilder builder = new HttpTask.HttpTaskBuilder(task.url);
            // Retries and redirects are handled by this class, so both are turned off in the
            // builder.
            builder.retries = 0;
            builder.followRedirects = false;
            // A successful request completes the task. A failed one goes to handleResponse, which
            // sorts it by status code.
            builder.onSuccess = (body) -> onTaskComplete(task, body);
            builder.onFailure = (response) -> handleResponse(task, response);
            builder.execute();
        } catch (Throwable throwable) {
            ErrorLogger.log("ClickTrackQueueProcessor", throwable);
            handleFailure(task);
        }
    }
}
