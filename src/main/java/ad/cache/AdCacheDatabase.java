/*
 * Caches validated ad responses per ad slot in an SQLite table and hands each one out at most
 * once, highest bid first. Saves, removals and flag changes are posted to one lazily started
 * worker thread, so they run one after another; takeEntry and fetchEntry run on whichever thread
 * calls them. saveEntry drops uncacheable or already expired responses, purges stale rows, then
 * lets evictForInsert enforce the per-slot size cap before inserting. A delivered flag, used only
 * if the table has that column, marks entries already handed out; the mark, reset and take methods
 * keep it in step.
 */
package ad.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zenvero.qualarel.database.DatabaseHelper;
import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.mob.ad.AdDataUtil;
import com.zenvero.qualarel.mob.ad.AdResponseParser;

import java.util.ArrayList;

import qualarel.support.SafeRunnables;
import config.AdConfig;
import logging.ErrorLogger;

/**
 * SQLite-backed ad response cache.
 */
public class AdCacheDatabase {

    private static final String TAG = "AdCacheDatabase";
    private static final String TABLE_AD_CACHE = "ad_cache_table";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_SPOS_ID = "spos_id";
    private static final String COLUMN_REQUEST_ID = "request_id";
    private static final String COLUMN_BID_PRICE = "bid_price";
    private static final String COLUMN_EXPIRE_DURATION_MS = "expire_duration_ms";
    private static final String COLUMN_CACHED_AT_MS = "cached_at_ms";
    private static final String COLUMN_RESPONSE_JSON = "response_json";
    private static final String COLUMN_DELIVERED = "delivered";

    /**
     * Guards creation of both the singleton and the worker handler; the volatile fields below let
     * the double-checked reads outside the lock see a fully published object.
     */
    public static final Object lock = new Object();
    public static volatile AdCacheDatabase instance;
    public static volatile Handler workerHandler;

    public final DatabaseHelper dbHelper;
    /**
     * Cached writable handle, replaced by openDatabase whenever it is null or closed.
     */
    public volatile SQLiteDatabase database;

    public AdCacheDatabase(Context context) {
        dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
    }

    public static AdCacheDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AdCacheDatabase(context);
                }
            }
        }
        return instance;
    }

    /**
     * Starts one HandlerThread the first time it is needed and reuses its looper afterwards; every
     * ...Async method in this class posts here, so their tasks run serially in posting order.
     */
    public static Handler getWorkerHandler() {
        if (workerHandler == null) {
            synchronized (lock) {
                if (workerHandler == null) {
                    HandlerThread thread = new HandlerThread("AdCacheDb");
                    thread.start();
                    workerHandler = new Handler(thread.getLooper());
                }
            }
        }
        return workerHandler;
    }

    /**
     * Selects and marks one available cache entry for the ad slot.
     */
    public final AdCacheDatabase.CacheEntry takeEntry(String sposId, long nowMs) {
        if (TextUtils.isEmpty(sposId)) {
            return null;
        }
        try {
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen()) {
                return null;
            }
            // Rows come back ordered by bid price descending, so the first fresh, undelivered
            // entry the loop accepts is the highest bid available for the slot.
            ArrayList<AdCacheDatabase.CacheEntry> entries = queryEntries(db, sposId);
            // Expired rows are deleted from the table but stay in the in-memory list, where the
            // isFresh check below skips them; an entry cached at 1000 with a 500 ms lifetime is
            // dropped once nowMs reaches 1500.
            deleteExpired(db, entries, nowMs);
            boolean delivered = hasDeliveredColumn(db);
            for (AdCacheDatabase.CacheEntry entry : entries) {
                if (!entry.isFresh(nowMs)) {
                    continue;
                }
                if (entry.delivered) {
                    continue;
                }
                // Without a delivered column nothing can be marked, so the best fresh entry is
                // returned as is and a later call may return it again.
                if (!delivered) {
                    return entry;
                }
                ContentValues values = new ContentValues();
                values.put(COLUMN_DELIVERED, 1);
                // The delivered=0 condition makes the claim succeed only if the row is still
                // unclaimed; if another caller already marked it, zero rows change and the loop
                // moves on to the next-highest bid instead of handing out the same ad twice.
                int delivered_num = db.update(
                        TABLE_AD_CACHE,
                        values,
                        COLUMN_REQUEST_ID + "=? AND " + COLUMN_DELIVERED + "=0",
                        new String[]{entry.requestId}
                );
                if (delivered_num > 0) {
                    entry.delivered = true;
                    return entry;
                }
            }
            return null;
        } catch (SQLiteDatabaseLockedException | SQLiteFullException e) {
            return null;
        } catch (UnsatisfiedLinkError | Exception e) {
            ErrorLogger.log(TAG, e);
            return null;
        }
    }

    /**
     * Removes a cached ad by request id on the worker thread (non-blocking).
     *
     * @param context   application/activity context
     * @param requestId request id of the cached ad
     */
    public final void removeEntryAsync(Context context, String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        try {
            // The delete runs later on the worker thread and the caller never learns whether a row
            // matched; a failure to post is only logged.
            getWorkerHandler().post(() -> SafeRunnables.runGuarded(TAG, () -> removeByRequestId(requestId)));
        } catch (Throwable t) {
            ErrorLogger.log(TAG, t);
        }
    }

    public final void removeByRequestId(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        try {
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen()) {
                return;
            }
            // Deletes every row with this request id, whatever its slot or delivered state.
            db.delete(TABLE_AD_CACHE, COLUMN_REQUEST_ID + "=?", new String[]{requestId});
        } catch (SQLiteDatabaseLockedException | SQLiteFullException e) {
        } catch (UnsatisfiedLinkError | Exception e) {
            ErrorLogger.log(TAG, e);
        }
    }

    /**
     * Runs takeEntry synchronously on the calling thread with the current clock, so an entry is
     * claimed even when callback is null; exceptions from the callback are logged, not propagated.
     */
    public final void fetchEntry(String sposId, EntryCallback callback) {
        CacheEntry entry = takeEntry(sposId, System.currentTimeMillis());
        if (callback == null) {
            return;
        }
        try {
            callback.onResult(entry);
        } catch (Throwable t) {
            ErrorLogger.log(TAG, t);
        }
    }

    /**
     * Takes one cache entry on the worker thread and hands it to the callback;
     * the callback gets null when nothing can be looked up.
     */
    public final void fetchEntryAsync(String sposId, EntryCallback callback) {
        if (!TextUtils.isEmpty(sposId) && callback != null) {
            try {
                // On success the callback runs later on the worker thread, not on the caller's
                // thread.
                getWorkerHandler().post(() -> SafeRunnables.runGuarded(TAG, () -> fetchEntry(sposId, callback)));
                return;
            } catch (Throwable t) {
                ErrorLogger.log(TAG, t);
                try {
                    // If posting throws, the callback still gets exactly one answer, null, on the
                    // calling thread.
                    callback.onResult(null);
                    return;
                } catch (Throwable t1) {
                    ErrorLogger.log(TAG, t1);
                    return;
                }
            }
        }
        // An empty slot id ends here too, with null delivered synchronously.
        if (callback != null) {
            try {
                callback.onResult(null);
            } catch (Throwable t) {
                ErrorLogger.log(TAG, t);
            }
        }
    }

    /**
     * Stores one ad response in the local ad cache database on the worker thread.
     *
     * @param context      application/activity context
     * @param sposId       ad slot id
     * @param responseJson ad response json
     */
    public final void saveEntryAsync(Context context, String sposId, String responseJson, String requestId, boolean immediate_show) {
        if (TextUtils.isEmpty(sposId) || TextUtils.isEmpty(responseJson)) {
            return;
        }
        try {
            Context ctx = context.getApplicationContext();
            // The cache timestamp is taken when the task runs on the worker thread, not when this
            // method is called.
            getWorkerHandler().post(
                    () -> SafeRunnables.runGuarded(
                            TAG,
                            () -> saveEntry(sposId, responseJson, System.currentTimeMillis(), requestId, immediate_show)
                    )
            );
        } catch (Throwable t) {
            ErrorLogger.log(TAG, t);
        }
    }

    /**
     * Persists one response only after these gates, each of which returns silently when it fails:
     * non-empty inputs, a cacheable parsed ad, a positive lifetime that has not already run out,
     * and a request id taken from the ad or else from fallbackRequestId.
     */
    public final void saveEntry(
            String sposId,
            String responseJson,
            long cachedAtMs,
            String fallbackRequestId,
            boolean new_is_immediate
    ) {
        try {
            if (TextUtils.isEmpty(sposId) || TextUtils.isEmpty(responseJson)) {
                return;
            }
            AdResponse2 ad = AdResponseParser.parseResponse(responseJson);
            if (!AdDataUtil.isCacheable(ad)) {
                return;
            }
            long expireDurationMs = AdDataUtil.getExpireDurationMs(ad);
            // cachedAtMs plus the lifetime must still lie in the future: an ad cached at 1000 with
            // a 300 ms lifetime is rejected once the clock reads 1300 or later.
            if (expireDurationMs <= 0 || cachedAtMs + expireDurationMs <= System.currentTimeMillis()) {
                return;
            }
            String requestId = AdDataUtil.getRequestId(ad);
            if (TextUtils.isEmpty(requestId)) {
                requestId = fallbackRequestId;
            }
            if (TextUtils.isEmpty(requestId)) {
                return;
            }

            int new_ecpm = AdDataUtil.getBidPrice(ad);
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen()) {
                return;
            }
            // cachedAtMs serves as the current time here, so slot rows already expired at caching
            // time are removed before evictForInsert counts the slot.
            purgeExpired(sposId, cachedAtMs);

            // A false result means an existing entry outbids the new ad, which is then dropped.
            if (!evictForInsert(db, sposId, requestId, new_ecpm)) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put(COLUMN_SPOS_ID, sposId);
            values.put(COLUMN_REQUEST_ID, requestId);
            values.put(COLUMN_BID_PRICE, new_ecpm);
            values.put(COLUMN_EXPIRE_DURATION_MS, expireDurationMs);
            values.put(COLUMN_CACHED_AT_MS, cachedAtMs);
            values.put(COLUMN_RESPONSE_JSON, responseJson);
            // An ad flagged immediate is stored already marked delivered, so takeEntry will not
            // offer it until markUndelivered or resetDelivered clears the flag.
            if (hasDeliveredColumn(db)) {
                values.put(COLUMN_DELIVERED, new_is_immediate ? 1 : 0);
            }
            // With CONFLICT_REPLACE, a row that collides with a unique constraint is replaced
            // instead of the insert failing.
            db.insertWithOnConflict(TABLE_AD_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteDatabaseLockedException | SQLiteFullException e) {
        } catch (UnsatisfiedLinkError | Exception e) {
            ErrorLogger.log(TAG, e);
        }
    }

    /**
     * Deletes the expired cache entries of an ad slot.
     */
    public final void purgeExpired(String sposId, long nowMs) {
        try {
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen()) {
                return;
            }
            deleteExpired(db, queryEntries(db, sposId), nowMs);
        } catch (SQLiteDatabaseLockedException | SQLiteFullException e) {
        } catch (UnsatisfiedLinkError | Exception e) {
            ErrorLogger.log(TAG, e);
        }
    }

    /**
     * Checks whether a newly received ad may be inserted into the per-slot cache, applying the
     * configured size limit and ECPM priority rules; evicts the cheapest entry when it loses.
     *
     * @param database                    opened writable SQLite database
     * @param sposId                      ad slot id
     * @param requestId                   request id of the new ad
     * @param new_ecpm                   bid price of the new ad
     * @return true when the new ad may be inserted, false when an existing cache wins
     */
    public static boolean evictForInsert(
            SQLiteDatabase database,
            String sposId,
            String requestId,
            int new_ecpm
    ) {
        Cursor cursor = null;
        try {
            cursor = database.query(
                    TABLE_AD_CACHE,
                    new String[]{COLUMN_ID},
                    COLUMN_REQUEST_ID + "=?",
                    new String[]{requestId},
                    null,
                    null,
                    null,
                    "1"
            );
            // A request id already present in the table skips the size check and eviction
            // entirely.
            boolean has_existing = cursor != null && cursor.moveToFirst();
            closeCursor(cursor);
            cursor = null;
            if (has_existing) {
                return true;
            }

            // A non-positive configured limit falls back to 10 entries per slot.
            int max_cache_count = AdConfig.maxCacheCount > 0 ? AdConfig.maxCacheCount : 10;
            int cached_count = 0;

            Cursor countCursor = database.rawQuery(
                    "SELECT COUNT(*) FROM " + TABLE_AD_CACHE + " WHERE " + COLUMN_SPOS_ID + "=?",
                    new String[]{sposId}
            );
            try {
                if (countCursor != null && countCursor.moveToFirst()) {
                    cached_count = countCursor.getInt(0);
                }
            } finally {
                closeCursor(countCursor);
            }

            // With a cap of 10 and 9 rows for the slot, the ad is admitted without evicting
            // anything.
            if (cached_count < max_cache_count) {
                return true;
            }

            // cheapest entry of the slot, undelivered only when the column exists
            if (hasDeliveredColumn(database)) {
                cursor = database.query(
                        TABLE_AD_CACHE,
                        null,
                        COLUMN_SPOS_ID + "=? AND " + COLUMN_DELIVERED + "=0",
                        new String[]{sposId},
                        null,
                        null,
                        COLUMN_BID_PRICE + " ASC",
                        "1"
                );
            } else {
                cursor = database.query(
                        TABLE_AD_CACHE,
                        null,
                        COLUMN_SPOS_ID + "=?",
                        new String[]{sposId},
                        null,
                        null,
                        COLUMN_BID_PRICE + " ASC",
                        "1"
                );
            }
            CacheEntry lowest = null;
            if (cursor != null && cursor.moveToFirst()) {
                lowest = readEntry(cursor);
            }
            closeCursor(cursor);
            cursor = null;

            // A full slot with no candidate row, for instance because every row is already
            // delivered, refuses the new ad.
            if (lowest == null) {
                return false;
            }
            // Ties go to the new ad: if the cheapest candidate bids 50, a new bid of 40 is
            // refused, while 50 or more deletes that row and returns true.
            if (new_ecpm < lowest.bidPrice) {
                return false;
            }

            database.delete(TABLE_AD_CACHE, COLUMN_ID + "=?", new String[]{String.valueOf(lowest.id)});
            return true;
        } finally {
            // Closes the query cursor still open if an exception escapes; cursors already closed
            // were set to null so they are not closed twice.
            closeCursor(cursor);
        }
    }

    public final void resetDeliveredAsync(Context context) {
        if (context == null) {
            return;
        }
        try {
            getWorkerHandler().post(() -> SafeRunnables.runGuarded(TAG, this::resetDelivered));
        } catch (Throwable t) {
            ErrorLogger.log(TAG, t);
        }
    }

    /**
     * Clears the delivered flag on every row of every slot, making all cached entries eligible for
     * takeEntry again; does nothing when the column is absent.
     */
    public final void resetDelivered() {
        try {
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen() || !hasDeliveredColumn(db)) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_DELIVERED, 0);
            db.update(TABLE_AD_CACHE, values, COLUMN_DELIVERED + "=1", null);
        } catch (SQLiteDatabaseLockedException | SQLiteFullException e) {
        } catch (UnsatisfiedLinkError | Exception e) {
            ErrorLogger.log(TAG, e);
        }
    }

    public final void markUndeliveredAsync(Context context, String requestId) {
        if (context == null || TextUtils.isEmpty(requestId)) {
            return;
        }
        try {
            getWorkerHandler().post(() -> SafeRunnables.runGuarded(TAG, () -> markUndelivered(requestId)));
        } catch (Throwable t) {
            ErrorLogger.log(TAG, t);
        }
    }

    public final void markDeliveredAsync(Context context, String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        try {
            getWorkerHandler().post(() -> SafeRunnables.runGuarded(TAG, () -> markDelivered(requestId)));
        } catch (Throwable t) {
            ErrorLogger.log(TAG, t);
        }
    }

    /**
     * Sets the flag on all rows with this request id unconditionally, unlike the guarded claim in
     * takeEntry.
     */
    public final void markDelivered(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        try {
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen() || !hasDeliveredColumn(db)) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_DELIVERED, 1);
            db.update(TABLE_AD_CACHE, values, COLUMN_REQUEST_ID + "=?", new String[]{requestId});
        } catch (SQLiteDatabaseLockedException | SQLiteFullException e) {
        } catch (UnsatisfiedLinkError | Exception e) {
            ErrorLogger.log(TAG, e);
        }
    }

    /**
     * Returns a handed-out entry to the pool; the delivered=1 condition leaves rows that are
     * already available untouched.
     */
    public final void markUndelivered(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        try {
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen() || !hasDeliveredColumn(db)) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_DELIVERED, 0);
            db.update(TABLE_AD_CACHE, values, COLUMN_REQUEST_ID + "=? AND " + COLUMN_DELIVERED + "=1", new String[]{requestId});
        } catch (SQLiteDatabaseLockedException | SQLiteFullException e) {
        } catch (UnsatisfiedLinkError | Exception e) {
            ErrorLogger.log(TAG, e);
        }
    }

    /**
     * Shares DatabaseHelper.LOCK with AdSlotStrategyDatabase, so opening or reopening the handle
     * is serialized across both caches; returns null rather than throwing when opening fails,
     * which every caller treats as a reason to do nothing.
     */
    public final SQLiteDatabase openDatabase() {
        synchronized (DatabaseHelper.LOCK) {
            try {
                if (database == null || !database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }
                return database;
            } catch (SQLiteDatabaseLockedException | SQLiteFullException e) {
                return null;
            } catch (UnsatisfiedLinkError | Exception e) {
                ErrorLogger.log(TAG, e);
                return null;
            }
        }
    }

    public static boolean hasDeliveredColumn(SQLiteDatabase database) {
        if (!database.isOpen()) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("PRAGMA table_info(" + TABLE_AD_CACHE + ")", null);
            if (cursor == null) {
                return false;
            }
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (COLUMN_DELIVERED.equals(name)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            ErrorLogger.log(TAG, t);
        } finally {
            closeCursor(cursor);
        }
        return false;
    }

    /**
     * Returns all rows of the slot, highest bid first, or an empty list when there are none; the
     * cursor is closed even if reading throws.
     */
    public static ArrayList<CacheEntry> queryEntries(SQLiteDatabase db, String sposId) {
        ArrayList<CacheEntry> entries = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    TABLE_AD_CACHE,
                    null,
                    COLUMN_SPOS_ID + "=?",
                    new String[]{sposId},
                    null,
                    null,
                    COLUMN_BID_PRICE + " DESC"
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    entries.add(readEntry(cursor));
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return entries;
    }

    /**
     * Collects stale entries first, then deletes them by primary key; returns the number of rows
     * actually deleted, 0 when nothing is stale.
     */
    public static int deleteExpired(SQLiteDatabase db, ArrayList<CacheEntry> entries, long nowMs) {
        ArrayList<CacheEntry> expired = new ArrayList<>();
        for (CacheEntry entry : entries) {
            if (!entry.isFresh(nowMs)) {
                expired.add(entry);
            }
        }
        if (expired.isEmpty()) {
            return 0;
        }
        int deleted = 0;
        for (CacheEntry entry : expired) {
            deleted += db.delete(TABLE_AD_CACHE, COLUMN_ID + "=?", new String[]{String.valueOf(entry.id)});
        }
        return deleted;
    }

    /**
     * Expects the cursor on a row with all cache columns selected; getColumnIndexOrThrow makes a
     * missing required column throw.
     */
    public static CacheEntry readEntry(Cursor cursor) {
        CacheEntry entry = new CacheEntry();
        entry.id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SPOS_ID));
        entry.requestId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_ID));
        entry.bidPrice = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BID_PRICE));
        entry.expireDurationMs = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_EXPIRE_DURATION_MS));
        entry.cachedAtMs = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CACHED_AT_MS));
        entry.responseJson = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RESPONSE_JSON));
        // Null JSON becomes an empty string, which isFresh treats as stale, so deleteExpired
        // purges such a row.
        if (TextUtils.isEmpty(entry.responseJson)) {
            entry.responseJson = "";
        }
        try {
            // getColumnIndex returns -1 for an absent column, so tables without delivered read
            // every row as undelivered.
            int index = cursor.getColumnIndex(COLUMN_DELIVERED);
            entry.delivered = index >= 0 && cursor.getInt(index) != 0;
        } catch (Throwable t) {
            ErrorLogger.log(TAG, t);
            entry.delivered = false;
        }
        return entry;
    }

    /**
     * Close failures are logged, never thrown, so it can run in finally blocks.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                ErrorLogger.log(TAG, e);
            }
        }
    }

    /**
     * Receives the result of fetchEntry or fetchEntryAsync; null means no fresh, undelivered entry
     * was found or the lookup could not run.
     */
    public interface EntryCallback {
        void onResult(CacheEntry entry);
    }

    /**
     * In-memory copy of one row; delivered mirrors the column at read time, and takeEntry sets it
     * to true after a successful claim.
     */
    public static class CacheEntry {
        public long id;
        public String requestId;
        public String responseJson;
        public int bidPrice;
        public long expireDurationMs;
        public long cachedAtMs;
        public boolean delivered;

        /**
         * Fresh means a positive lifetime, non-empty JSON and an expiry strictly after nowMs:
         * cached at 1000 for 500 ms, an entry is fresh at 1499 and stale at 1500.
         */
        public final boolean isFresh(long nowMs) {
            return expireDurationMs > 0
                    && !TextUtils.isEmpty(responseJson)
                    && cachedAtMs + expireDurationMs > nowMs;
        }
    }
}
