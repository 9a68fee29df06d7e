/*
 * Persists tracking tasks of the configured event types through the shared AdResponse store, so
 * they can be retried across restarts. saveRecord inserts a record under a composite key from
 * buildKey, updateRecord rewrites its stored retry time, and onTrackEvent deletes it. init binds
 * the store, which is created once under its lock. On the first init only, loadPending purges
 * expired records and re-queues the still-valid ones into the caller's queue, deduplicating by url
 * through the caller's set. Tasks whose eventType is outside types are ignored on every write
 * path.
 */
package com.zenvero.qualarel.mob.ad;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.ErrorLogger;

import persistence.AdResponse;

public class TrackPersistenceManager {
    /**
     * Falls back to 86400000 ms, which is 24 hours, when the given value is 0 or less.
     */
    public final long expireMillis;
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Upper bound on retries. Any per-task or per-record maxRetries is clamped to this value.
     */
    public final int maxRetry;
    public volatile AdResponse persistence;
    public final String[] types;
    /**
     * Lookup set built from types, used to check whether an eventType should be persisted.
     */
    public final HashSet typeSet;

    public TrackPersistenceManager(String[] types, long expireMillis) {
        this.types = types;
        this.typeSet = new HashSet(Arrays.asList(types));
        this.expireMillis = expireMillis <= 0 ? 86400000L : expireMillis;
        this.maxRetry = 3;
    }

    // Key format: "<type>|<key or url>"
    public final String buildKey(TrackQueueProcessor.TrackTask trackTask) {
        // The key falls back to the url and is written back into the task, so later calls see the
        // same key.
        String str = trackTask.key;
        if (TextUtils.isEmpty(str)) {
            str = trackTask.url;
            trackTask.key = str;
        }
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Example: key empty, url "u" and eventType "x" give "x|u". An empty eventType uses
        // types[0], or "click" when types is empty.
        sb.append(TextUtils.isEmpty(trackTask.eventType) ? (this.types.length > 0 ? this.types[0] : "click") : trackTask.eventType);
        sb.append("|");
        sb.append(str);
        return sb.toString();
    }

    /**
     * set and concurrentLinkedQueue belong to the caller. loadPending adds to both.
     */
    public final void init(Context context, Set set, ConcurrentLinkedQueue concurrentLinkedQueue) {
        if (context == null) {
            return;
        }
        try {
            if (this.persistence == null) {
                Context applicationContext = context.getApplicationContext();
                // Double-checked locking on AdResponse.lock means concurrent init calls create at
                // most one shared store.
                if (AdResponse.instance == null) {
                    Object obj = AdResponse.lock;
                    synchronized (obj) {
                        if (AdResponse.instance == null) {
                            AdResponse.instance = new AdResponse(applicationContext);
                        }
                    }
                }
                this.persistence = AdResponse.instance;
            }
            // compareAndSet lets loadPending run once per manager, even with repeated or
            // concurrent init calls.
            if (this.initialized.compareAndSet(false, true)) {
                loadPending(set, concurrentLinkedQueue);
            }
        } catch (Throwable th) {
            ErrorLogger.log("TrackPersistenceManager", th);
        }
    }

    public final void loadPending(Set set, ConcurrentLinkedQueue concurrentLinkedQueue) {
        if (this.persistence == null) {
            return;
        }
        try {
            // Expired rows are purged before querying, and the expireAt check below catches any
            // that remain.
            this.persistence.deleteExpired(System.currentTimeMillis());
            ArrayList arrayList = new ArrayList();
            for (String str : this.types) {
                arrayList.addAll(this.persistence.queryByType(str));
            }
            long currentTimeMillis = System.currentTimeMillis();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                AdResponse.CacheRecord cacheRecord = (AdResponse.CacheRecord) it.next();
                int maxRetries = cacheRecord.maxRetries;
                // Clamp example: a stored maxRetries of 5 becomes 3, and 0 or a negative value
                // also becomes 3.
                if (maxRetries > 0) {
                    maxRetries = Math.min(maxRetries, this.maxRetry);
                } else {
                    maxRetries = this.maxRetry;
                }
                int nextRetryCount = cacheRecord.retryCount + 1;
                // Each reload counts as one retry. A record with retryCount 2 and a limit of 3 is
                // re-queued as 3, while one with retryCount 3 would reach 4 and is deleted.
                if (cacheRecord.expireAt > currentTimeMillis && nextRetryCount <= maxRetries) {
                    String value = cacheRecord.value;
                    // Strips the type prefix up to the first "|": "t|abc" gives "abc". A value
                    // with no "|", or with "|" as its last character, is used whole.
                    String url = TextUtils.isEmpty(value) ? "" : (value.indexOf("|") < 0 || value.indexOf("|") >= value.length() - 1) ? value : value.substring(value.indexOf("|") + 1);
                    if (TextUtils.isEmpty(url)) {
                        this.persistence.delete(cacheRecord.value);
                    } else if (set.add(url)) {
                        // The new retry count is persisted before the task is queued.
                        this.persistence.updateRetryCount(nextRetryCount, cacheRecord.value);
                        TrackQueueProcessor.TrackTask trackTask = new TrackQueueProcessor.TrackTask();
                        trackTask.url = url;
                        trackTask.key = url;
                        long startTime = cacheRecord.startTime;
                        trackTask.startTime = startTime;
                        // The record's key field carries the task's nextRetryTime, which mirrors
                        // how saveRecord stores it.
                        trackTask.nextRetryTime = cacheRecord.key;
                        trackTask.expireTime = cacheRecord.expireAt;
                        // The task's own retryCount restarts at 0. Reloads are counted only by the
                        // persisted count.
                        trackTask.retryCount = 0;
                        trackTask.maxRetries = maxRetries;
                        // Example: startTime 1000 and expireTime 5000 give an intervalMs of 4000.
                        // A negative difference gives 0.
                        trackTask.intervalMs = Math.max(0L, trackTask.expireTime - startTime);
                        trackTask.eventType = cacheRecord.type;
                        // Restored tasks carry no callback.
                        trackTask.callback = null;
                        concurrentLinkedQueue.offer(trackTask);
                    }
                } else {
                    this.persistence.delete(cacheRecord.value);
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log("TrackPersistenceManager", th);
        }
    }

    public final void onTrackEvent(TrackQueueProcessor.TrackTask trackTask) {
        try {
            if (this.persistence != null && trackTask != null) {
                String str = trackTask.eventType;
                if (str != null && this.typeSet.contains(str)) {
                    // Deletes by the same composite key that saveRecord wrote, so key, url and
                    // eventType must match the saved task.
                    this.persistence.delete(buildKey(trackTask));
                    return;
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log("TrackPersistenceManager", th);
        }
    }

    public final void saveRecord(TrackQueueProcessor.TrackTask trackTask) {
        try {
            if (this.persistence != null) {
                String str = trackTask.eventType;
                if (str != null && this.typeSet.contains(str)) {
                    if (trackTask.expireTime <= 0) {
                        // A missing expiry defaults to startTime plus expireMillis and is written
                        // back into the task.
                        trackTask.expireTime = trackTask.startTime + this.expireMillis;
                    }
                    String buildKey = buildKey(trackTask);
                    AdResponse.CacheRecord cacheRecord = new AdResponse.CacheRecord();
                    cacheRecord.value = buildKey;
                    cacheRecord.key = trackTask.nextRetryTime;
                    cacheRecord.expireAt = trackTask.expireTime;
                    // A new record starts with a retry count of 0, which loadPending then
                    // increments on each reload.
                    cacheRecord.retryCount = 0;
                    int maxRetries = trackTask.maxRetries;
                    cacheRecord.maxRetries = maxRetries > 0 ? Math.min(maxRetries, this.maxRetry) : this.maxRetry;
                    cacheRecord.startTime = trackTask.startTime;
                    String type = TextUtils.isEmpty(trackTask.eventType) ? (this.types.length > 0 ? this.types[0] : "click") : trackTask.eventType;
                    cacheRecord.type = type;
                    this.persistence.insert(cacheRecord);
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log("TrackPersistenceManager", th);
        }
    }

    public final void updateRecord(TrackQueueProcessor.TrackTask trackTask) {
        try {
            if (this.persistence != null && trackTask != null) {
                String str = trackTask.eventType;
                if (str != null && this.typeSet.contains(str)) {
                    // Only the stored retry time changes. The expiry and counts of the record stay
                    // as they are.
                    this.persistence.update(buildKey(trackTask), trackTask.nextRetryTime);
                    return;
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log("TrackPersistenceManager", th);
        }
    }
}
