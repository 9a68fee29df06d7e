/*
 * Sends tracking URLs in the background and retries them with exponential backoff until they
 * succeed, get a 4xx, expire or run out of retries. Tasks wait in pendingQueue; a loop on
 * scheduler drains it about once a second, and processNow adds an immediate pass. Each pass defers
 * a task that is not yet due, drops it, or hands it to send, whose HTTP callbacks end in
 * onSuccess, onResponse or retryOrDrop, and these either finish the task or put it back on the
 * queue. Finishing a task removes its key from exposureKeys or clickKeys, reports exposure tasks
 * to store.onTrackEvent and may pass the callback registered under its tag to
 * TrackingCallbackInvoker.
 */
package com.zenvero.qualarel.mob.ad;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import tracking.TrackingCallbackInvoker;
import logging.ErrorLogger;

import http.HttpResponse;
import http.HttpTask;

public class TrackQueueProcessor {

    /**
     * The holder class means the singleton is built on the first getInstance call, and the JVM's
     * class initialization makes that creation happen once.
     */
    public abstract static class InstanceHolder {
        public static final TrackQueueProcessor instance = new TrackQueueProcessor();
    }
    
    public static TrackQueueProcessor getInstance() {
        return InstanceHolder.instance;
    }

    public final ConcurrentLinkedQueue<TrackTask> pendingQueue = new ConcurrentLinkedQueue<>();
    public final TrackPersistenceManager store = new TrackPersistenceManager(new String[]{"exposure"}, 3600000L);
    public final Set<String> exposureKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public final Set<String> clickKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));

    public final ConcurrentHashMap<String, TrackingCallback> callbacks = new ConcurrentHashMap<>();

    public TrackQueueProcessor() {
        // The first call to processLoop runs a pass on the constructing thread and then schedules
        // the later passes on scheduler; compareAndSet keeps the loop from being started twice.
        if (running.compareAndSet(false, true)) {
            processLoop();
        }
    }

    public static boolean isExposure(TrackTask task) {
        return task != null && "exposure".equals(task.eventType);
    }

    public final void restore(Context context) {
        store.init(context, exposureKeys, pendingQueue);
    }

    public final void processQueue(ConcurrentLinkedQueue<TrackTask> queue) {
        try {
            // Polls only as many tasks as were queued at the start, so tasks put back during this
            // pass wait for the next pass instead of looping forever.
            int size = queue.size();
            if (size == 0) return;
            for (int i = 0; i < size; i++) {
                TrackTask task = queue.poll();
                if (task == null) break;
                long now = System.currentTimeMillis();
                // A task still waiting out its backoff is moved to the tail of the queue
                // unchanged.
                if (now < task.nextRetryTime) {
                    queue.offer(task);
                    continue;
                }

                // Exposure tasks past an absolute expireTime are finished here, before the
                // time-window check below.
                if (isExposure(task) && task.expireTime > 0 && now > task.expireTime) {
                    task.inFlight = false;
                    String key = !TextUtils.isEmpty(task.key) ? task.key : task.url;
                    if (isExposure(task)) exposureKeys.remove(key);
                    else clickKeys.remove(key);
                    store.onTrackEvent(task);
                    releaseCallback(task);
                    continue;
                }

                // Drops tasks whose window since startTime is spent or whose retries are used up.
                // intervalMs must be positive, because the default 0 makes this check true at
                // once. Click tasks only lose their key here, with no store report and no
                // callback.
                if (now - task.startTime >= task.intervalMs || task.retryCount >= task.maxRetries) {
                    String key = !TextUtils.isEmpty(task.key) ? task.key : task.url;
                    if (isExposure(task)) exposureKeys.remove(key);
                    else clickKeys.remove(key);
                    if (isExposure(task)) {
                        store.onTrackEvent(task);
                        releaseCallback(task);
                    }
                    continue;
                }
                send(task, queue);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("TrackQueueProcessor", e);
        }
    }

    public final void processLoop() {
        if (!running.get()) return;
        try {
            processQueue(pendingQueue);
        } catch (Throwable e) {
            ErrorLogger.logError("TrackQueueProcessor", e);
        } finally {
            if (running.get()) {
                scheduler.schedule(this::processLoop, 1000, TimeUnit.MILLISECONDS);
            }
        }
    }

    public final void processNow() {
        if (!running.get()) {
            return;
        }
        scheduler.execute(() -> {
            try {
                processQueue(pendingQueue);
            } catch (Throwable e) {
                ErrorLogger.logError("TrackQueueProcessor", e);
            }
        });
    }

    public final void send(TrackTask task, ConcurrentLinkedQueue<TrackTask> queue) {
        // An empty url returns without re-queuing, so the polled task leaves the queue.
        if (TextUtils.isEmpty(task.url)) return;
        try {
            Handler handler = HttpTask.mainHandler;
            HttpTask.HttpTaskBuilder builder = new HttpTask.HttpTaskBuilder(task.url);
            // The HTTP layer's own retries are turned off, so retries and backoff are counted only
            // by this class.
            builder.retryTimes = 0;
            builder.useCache = false;
            builder.successCallback = response -> onSuccess(task, queue, response);
            builder.failureCallback = response -> onResponse(task, queue, response);
            builder.execute();
        } catch (Throwable e) {
            ErrorLogger.logError("TrackQueueProcessor", e);
            retryOrDrop(task, queue);
        }
    }


    public final void onResponse(TrackTask task, Queue<TrackTask> queue, HttpResponse response) {
        int code = response != null ? response.statusCode : -1;
        try {
            // A 4xx code ends the task at once, with no retry.
            if (code >= 400 && code < 500) {
                task.inFlight = false;
                String key = !TextUtils.isEmpty(task.key) ? task.key : task.url;
                if (isExposure(task)) exposureKeys.remove(key);
                else clickKeys.remove(key);
                if (isExposure(task)) {
                    store.onTrackEvent(task);
                }
                releaseCallback(task);
            } else if (code == 302) {
                Map<String, List<String>> headers = response != null ? response.headers : null;
                List<String> locations = headers != null ? headers.get("Location") : null;
                String target = locations == null || locations.isEmpty() ? null : locations.get(0);
                if (target == null) target = "";
                if (target.startsWith("http://") || target.startsWith("https://")) {
                    task.url = target;
                }
                queue.offer(task);
            } else {
                // Any other code, including -1 when no response came back, goes through the retry
                // rule.
                retryOrDrop(task, queue);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("TrackQueueProcessor", e);
            retryOrDrop(task, queue);
        }
    }

    public final void onSuccess(TrackTask task, Queue<TrackTask> queue, String responseBody) {
        try {
            task.inFlight = true;
            String key = !TextUtils.isEmpty(task.key) ? task.key : task.url;
            if (isExposure(task)) {
                exposureKeys.remove(key);
            } else {
                clickKeys.remove(key);
            }
            if (isExposure(task)) {
                store.onTrackEvent(task);
            }
            // The task's own callback runs inside its own try, so a throwing callback still lets
            // releaseCallback run and does not trigger a retry.
            Runnable cb = task.callback;
            if (cb != null) {
                try {
                    cb.run();
                } catch (Throwable e) {
                    ErrorLogger.logError("TrackQueueProcessor", e);
                }
            }
            releaseCallback(task);
        } catch (Throwable e) {
            ErrorLogger.logError("TrackQueueProcessor", e);
            retryOrDrop(task, queue);
        }
    }

    /**
     * Chooses between finishing and retrying. When expireTime is set, this method checks only that
     * deadline; when it is not set, the intervalMs window applies. Trace with maxRetries 3:
     * failures raise retryCount to 1, 2 and 3 with waits of 2000, 4000 and 8000 ms, and the next
     * pass of processQueue drops the task at retryCount 3, so it is sent three times in all.
     */
    public final void retryOrDrop(TrackTask task, Queue<TrackTask> queue) {
        task.inFlight = false;
        boolean expireByConfig = task.expireTime > 0 && System.currentTimeMillis() > task.expireTime;
        boolean expireByInterval = task.expireTime <= 0 && (System.currentTimeMillis() - task.startTime >= task.intervalMs);
        if (expireByConfig || expireByInterval || task.retryCount >= task.maxRetries) {
            String key = !TextUtils.isEmpty(task.key) ? task.key : task.url;
            if (isExposure(task)) {
                exposureKeys.remove(key);
            } else {
                clickKeys.remove(key);
            }
            if (isExposure(task)) {
                store.onTrackEvent(task);
            }
            releaseCallback(task);
            return;
        }
        task.retryCount++;
        // exponential backoff: 2^retryCount seconds
        task.nextRetryTime = System.currentTimeMillis() + (long) (Math.pow(2.0, task.retryCount) * 1000.0);
        if (isExposure(task)) {
            store.updateRecord(task);
        }
        queue.offer(task);
    }

    public final void releaseCallback(TrackTask task) {
        // Tasks without a tag skip this step; with a tag, the map lookup returns null when nothing
        // is registered, and that value is passed on as is.
        if (task.tag != null) {
            TrackingCallback cb = callbacks.get(task.tag);
            TrackingCallbackInvoker.invoke(cb);
        }
    }

    public static class TrackTask {
        public String url;
        public String key;
        public String eventType;
        public long intervalMs;
        public int maxRetries;
        public int retryCount;
        public String tag;
        public Runnable callback;
        public boolean inFlight = false;
        public long startTime;
        /**
         * The chained assignment sets startTime and nextRetryTime to the creation time, so a new
         * task is due on the next pass and its interval window starts then.
         */
        public long nextRetryTime = startTime = System.currentTimeMillis();
        /**
         * 0 means no absolute deadline, and then intervalMs alone limits how long the task lives.
         */
        public long expireTime = 0L;
    }

}
