/*
 * Keeps a bounded, least-recently-used cache of ads that are not yet shown, keyed by each ad's
 * request id, and disposes of entries that fall out. Two adapters put SelfRenderAd and TemplateAd
 * behind CacheEntry so the cache treats them alike. addEntry inserts an entry and evicts the
 * eldest once the cache passes maxSize. scheduleRemoval posts a main-thread timer per key and
 * keeps its Runnable in pendingRemovals so it can be cancelled. trimToSize shrinks or empties the
 * cache. Map changes happen under the instance lock, while dispose calls run after the lock is
 * released.
 */
package com.zenvero.qualarel.mob.ad;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvero.qualarel.mob.ad.self.SelfRenderAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import util.ErrorLogger;

public class AdRegistry {

    public static final AdRegistry INSTANCE = new AdRegistry();

    /**
     * Common view of a cached ad: getKey is the cache key. An entry that reports isDestroyed or
     * isShowing is removed from the cache without being disposed.
     */
    public interface CacheEntry {

        void dispose();

        Object getAd();

        boolean isDestroyed();

        String getKey();

        boolean isShowing();
    }

    /**
     * Wraps a SelfRenderAd. Its dispose logs and swallows any exception from destroy.
     * TemplateAdEntry's dispose instead lets the exception reach the caller's own handler.
     */
    public static final class SelfRenderEntry implements CacheEntry {

        public final SelfRenderAd ad;

        public SelfRenderEntry(SelfRenderAd ad) {
            this.ad = ad;
        }

        @Override
        public final void dispose() {
            try {
                ad.destroy();
            } catch (Throwable throwable) {
                ErrorLogger.log("SelfRenderAd", throwable);
            }
        }

        @Override
        public final Object getAd() {
            return ad;
        }

        @Override
        public final boolean isDestroyed() {
            return ad.isReleased;
        }

        @Override
        public final String getKey() {
            return ad.requestId;
        }

        @Override
        public final boolean isShowing() {
            return ad.isPendingExposure;
        }
    }


    public static final class TemplateAdEntry implements CacheEntry {

        public final TemplateAd ad;

        public TemplateAdEntry(TemplateAd ad) {
            this.ad = ad;
        }

        @Override
        public final void dispose() {
            ad.destroy();
        }

        @Override
        public final Object getAd() {
            return ad;
        }

        @Override
        public final boolean isDestroyed() {
            return ad.isDestroyed;
        }

        @Override
        public final String getKey() {
            return ad.requestId;
        }

        @Override
        public final boolean isShowing() {
            return ad.isShowing;
        }
    }

    public ComponentCallbacks2 componentCallbacks;
    /**
     * Upper bound on cached entries. addEntry and trimToSize(false) evict the eldest entries
     * beyond it.
     */
    public int maxSize = 10;
    public final Handler handler;
    // Access-ordered, so the first entry is the least recently used one.
    public final LinkedHashMap cache;
    /**
     * Maps a cache key to the Runnable posted for its delayed removal, so a re-add or an explicit
     * removal can cancel that timer.
     */
    public final HashMap pendingRemovals = new HashMap();


    /**
     * Drops entries that are null, destroyed or already showing, and cancels their timers, without
     * disposing them. Deleting through the iterator avoids a ConcurrentModificationException
     * during the loop. Both callers in this class hold the lock.
     */
    public final void trimExpired() {
        try {
            for (Iterator iterator = cache.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                CacheEntry entryValue = (CacheEntry) entry.getValue();
                if (entryValue == null || entryValue.isDestroyed() || entryValue.isShowing()) {
                    cancelScheduledRemoval((String) entry.getKey());
                    iterator.remove();
                }
            }
        } catch (Throwable throwable) {
            ErrorLogger.log("AdUnshownLruCache", throwable);
        }
    }

    /**
     * Registers MemoryTrimCallbacks on the application context at most once while
     * componentCallbacks is set. A null context, or a null application context, returns silently.
     */
    public final void registerMemoryCallbacks(Context context) {
        if (context == null) {
            return;
        }
        try {
            context = context.getApplicationContext();
            try {
                if (context == null) {
                    return;
                }
                if (componentCallbacks == null) {
                    componentCallbacks = new MemoryTrimCallbacks(this);
                    context.registerComponentCallbacks(componentCallbacks);
                }
            } catch (Throwable throwable) {
                ErrorLogger.log("AdUnshownLruCache", throwable);
            }
            return;
        } catch (Throwable throwable) {
            ErrorLogger.log("AdUnshownLruCache", throwable);
        }
    }


    /**
     * Removes the cached entry for this key only if it wraps the same ad object, so a different ad
     * stored under the same request id survives. The key's timer is cancelled in either case.
     * Comparing getAd() rather than the entries matters because callers pass freshly built
     * wrappers.
     */
    public final void removeEntry(CacheEntry entry) {
        try {
            synchronized (this) {
                CacheEntry existing = (CacheEntry) cache.get(entry.getKey());
                if (existing != null && existing.getAd() == entry.getAd()) {
                    cache.remove(entry.getKey());
                }
                cancelScheduledRemoval(entry.getKey());
            }
            return;
        } catch (Throwable throwable) {
            ErrorLogger.log("AdUnshownLruCache", throwable);
        }
    }

    public final void addEntry(CacheEntry entry, long delay) {
        try {
            // Showing or destroyed entries are never cached.
            if (!entry.isShowing()) {
                if (entry.isDestroyed()) {
                    return;
                }
                CacheEntry eldestEntry = null;
                synchronized (this) {
                    // Stale entries are cleared first so they don't count toward maxSize.
                    trimExpired();
                    // A put under an existing key replaces the old entry without disposing it, and
                    // access order moves the key to the end.
                    cache.put(entry.getKey(), entry);
                    // Rescheduling cancels any older timer for the key before posting the new one.
                    scheduleRemoval(entry, delay);
                    if (cache.size() <= maxSize) {
                    } else {
                        // At most one entry is evicted per add, because each add grows the cache
                        // by at most one. For example, with maxSize 10 the eleventh distinct key
                        // evicts the entry touched longest ago.
                        Iterator iterator = cache.entrySet().iterator();
                        if (iterator.hasNext()) {
                            Map.Entry oldest = (Map.Entry) iterator.next();
                            eldestEntry = (CacheEntry) oldest.getValue();
                            cancelScheduledRemoval((String) oldest.getKey());
                            iterator.remove();
                        }
                    }
                }
                // Disposal is skipped when nothing was evicted, when the evicted entry wraps the
                // ad just added, or when it is already destroyed. It runs outside the lock so ad
                // teardown doesn't hold up other cache callers.
                if (eldestEntry == null || eldestEntry.getAd() == entry.getAd() || eldestEntry.isDestroyed()) {
                    return;
                }
                try {
                    eldestEntry.dispose();
                    return;
                } catch (Throwable throwable) {
                    ErrorLogger.log("AdUnshownLruCache", throwable);
                }
            }
            return;
        } catch (Throwable throwable) {
            ErrorLogger.log("AdUnshownLruCache", throwable);
        }
    }


    public final void removeAd(SelfRenderAd ad) {
        // A throwaway wrapper is enough, because removeEntry matches by request id and ad identity
        // rather than by wrapper.
        removeEntry(new SelfRenderEntry(ad));
    }

    public final void addAd(SelfRenderAd ad, long delay) {
        addEntry(new SelfRenderEntry(ad), delay);
    }

    /**
     * Removes the key's pending Runnable and cancels it on the handler if it has not run yet. A
     * null key is ignored.
     */
    public final void cancelScheduledRemoval(String key) {
        if (key == null) {
            return;
        }
        try {
            Runnable remove = (Runnable) pendingRemovals.remove(key);
            if (remove != null) {
                handler.removeCallbacks(remove);
            }
        } catch (Throwable throwable) {
            ErrorLogger.log("AdUnshownLruCache", throwable);
        }
    }

    /**
     * all=true empties the cache and all=false shrinks it to maxSize. Evicted entries are
     * collected under the lock and disposed afterwards, skipping any that became destroyed or
     * showing in between. Each dispose failure is logged separately, so the remaining entries are
     * still disposed.
     */
    public final void trimToSize(boolean all) {
        try {
            ArrayList list = new ArrayList();
            synchronized (this) {
                trimExpired();
                int target = all ? 0 : maxSize;

                while (cache.size() > target) {
                    Iterator iterator = cache.entrySet().iterator();
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Map.Entry oldest = (Map.Entry) iterator.next();
                    CacheEntry entryValue = (CacheEntry) oldest.getValue();
                    cancelScheduledRemoval((String) oldest.getKey());
                    iterator.remove();
                    if (entryValue != null) {
                        list.add(entryValue);
                    }
                }
            }
            for (Object temp : list) {
                CacheEntry entry = (CacheEntry) temp;
                if (entry != null) {
                    try {
                        if (!entry.isDestroyed() && !entry.isShowing()) {
                            entry.dispose();
                        }
                    } catch (Throwable e) {
                        ErrorLogger.log("AdUnshownLruCache", e);
                    }
                }
            }
        } catch (Throwable throwable) {
            ErrorLogger.log("AdUnshownLruCache", throwable);
        }
    }

    /**
     * Unlike removeEntry, this removes whatever entry holds the key, even one wrapping a different
     * ad.
     */
    public final void removeEntryNow(CacheEntry entry) {
        try {
            synchronized (this) {
                cache.remove(entry.getKey());
                cancelScheduledRemoval(entry.getKey());
            }
        } catch (Throwable e) {
            ErrorLogger.log("AdUnshownLruCache", e);
        }
    }

    public final void scheduleRemoval(CacheEntry entry, long delay) {
        try {
            final String key = entry.getKey();
            cancelScheduledRemoval(key);
            // A zero or negative delay means no expiry timer, and any earlier timer for the key
            // has already been cancelled.
            if (delay <= 0) {
                return;
            }

            // When the timer fires, the key is removed from both maps. Only an entry that is still
            // neither destroyed nor showing is disposed, and that happens outside the lock.
            Runnable runnable = () -> {
                try {
                    CacheEntry entryData;
                    synchronized (this) {
                        entryData = (CacheEntry) cache.get(key);
                        pendingRemovals.remove(key);
                        if (entryData != null && !entryData.isDestroyed() && !entryData.isShowing()) {
                            cache.remove(key);
                        } else {
                            cache.remove(key);
                            return ;
                        }
                    }
                    if (entryData != null && !entryData.isDestroyed() && !entryData.isShowing()) {
                        entryData.dispose();
                    }
                } catch (Throwable throwable) {
                    ErrorLogger.log("AdUnshownLruCache", throwable);
                }
            };

            pendingRemovals.put(key, runnable);
            handler.postDelayed(runnable, delay);
        } catch (Throwable throwable) {
            ErrorLogger.log("AdUnshownLruCache", throwable);
        }
    }

    public final void removeAdNow(SelfRenderAd ad) {
        removeEntryNow(new SelfRenderEntry(ad));
    }

    /**
     * Passing true as the third argument selects access order, so get and put move an entry to the
     * end. The eviction code relies on this.
     */
    public AdRegistry() {
        this.cache = new LinkedHashMap(16, 0.75f, true);
        // Timers are posted to the main looper, so expiry runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }
}
