/*
 * Stores one settings JSON blob per ad slot in its own table and parses it back on demand.
 * openDatabase calls ensureTable on every open, so the table is created before first use. Saves
 * are posted to a dedicated worker thread; loadSlotStrategy also runs its read there but blocks
 * the caller, for at most 500 ms, until the result arrives.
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
import com.zenvero.qualarel.mob.ad.AdResponseParser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import qualarel.support.SafeRunnables;
import logging.ErrorLogger;

public class AdSlotStrategyDatabase {

    private static final String TAG = "AdSlotStrategyDatabase";
    private static final String TABLE_NAME = "ad_slot_strategy_table";

    public static final Object lock = new Object();
    public static volatile AdSlotStrategyDatabase instance;
    public static volatile Handler workerHandler;

    public final DatabaseHelper dbHelper;
    public volatile SQLiteDatabase database;
    /**
     * Set after the first CREATE attempt, so later opens skip the statement.
     */
    public volatile boolean tableCreated;

    public AdSlotStrategyDatabase(Context context) {
        dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
    }

    public static AdSlotStrategyDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AdSlotStrategyDatabase(context);
                }
            }
        }
        return instance;
    }

    public final void saveSlotAsync(Context context, String sposId, String slotDataJson) {
        if (TextUtils.isEmpty(sposId) || TextUtils.isEmpty(slotDataJson)) {
            return;
        }
        try {
            // The timestamp is taken when the task runs on the worker, and a later save for the
            // same slot replaces the earlier row.
            getWorkerHandler().post(
                    () -> SafeRunnables.runGuarded(TAG, () -> saveSlot(sposId, slotDataJson, System.currentTimeMillis()))
            );
        } catch (Throwable t) {
            ErrorLogger.log(TAG, t);
        }
    }

    /**
     * Blocks the calling thread for up to 500 ms while the worker reads; if the read has not
     * finished in time, or posting fails, the current value of result, normally null, is returned.
     */
    public final AdResponse2.AdSettings2 loadSlotStrategy(String sposId) {
        if (TextUtils.isEmpty(sposId)) {
            return null;
        }
        final AtomicReference<AdResponse2.AdSettings2> result = new java.util.concurrent.atomic.AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            getWorkerHandler().post(() -> SafeRunnables.runGuarded(TAG, () -> {
                try {
                    result.set(readSlotStrategy(sposId));
                } finally {
                    // Counting down in finally releases the waiting caller even when
                    // readSlotStrategy throws.
                    latch.countDown();
                }
            }));
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            ErrorLogger.log(TAG, t);
        }
        return result.get();
    }

    /**
     * One HandlerThread for this class, separate from the one in AdCacheDatabase, so strategy
     * tasks do not queue behind cache tasks.
     */
    public static Handler getWorkerHandler() {
        if (workerHandler == null) {
            synchronized (lock) {
                if (workerHandler == null) {
                    HandlerThread thread = new HandlerThread("AdSlotStrategyDb");
                    thread.start();
                    workerHandler = new Handler(thread.getLooper());
                }
            }
        }
        return workerHandler;
    }

    public final void saveSlot(String sposId, String slotDataJson, long updatedAtMs) {
        try {
            if (TextUtils.isEmpty(sposId) || TextUtils.isEmpty(slotDataJson)) {
                return;
            }
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen()) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("spos_id", sposId);
            values.put("slot_data_json", slotDataJson);
            values.put("updated_at_ms", updatedAtMs);
            // spos_id is UNIQUE in the table ensureTable creates, so CONFLICT_REPLACE overwrites
            // the slot's previous strategy instead of adding a second row.
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteDatabaseLockedException | SQLiteFullException e) {
        } catch (UnsatisfiedLinkError | Exception e) {
            ErrorLogger.log(TAG, e);
        }
    }

    public final AdResponse2.AdSettings2 readSlotStrategy(String sposId) {
        if (TextUtils.isEmpty(sposId)) {
            return null;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen()) {
                return null;
            }
            cursor = db.query(
                    TABLE_NAME,
                    new String[]{"slot_data_json"},
                    "spos_id=?",
                    new String[]{sposId},
                    null,
                    null,
                    null,
                    "1"
            );
            if (cursor != null && cursor.moveToFirst()) {
                String json = cursor.getString(0);
                // Returns whatever parseSettings yields for the stored JSON; a slot with no row
                // gives null.
                return AdResponseParser.parseSettings(json);
            }
            return null;
        } catch (SQLiteDatabaseLockedException | SQLiteFullException e) {
            return null;
        } catch (UnsatisfiedLinkError | Exception e) {
            ErrorLogger.log(TAG, e);
            return null;
        } finally {
            closeCursor(cursor);
        }
    }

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
     * The check outside the lock lets later calls skip it, and the recheck under the lock keeps
     * two threads from both issuing the CREATE.
     */
    public final void ensureTable(SQLiteDatabase db) {
        if (tableCreated || db == null || !db.isOpen()) {
            return;
        }
        synchronized (lock) {
            if (tableCreated) {
                return;
            }
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS ad_slot_strategy_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, spos_id TEXT NOT NULL UNIQUE, slot_data_json TEXT NOT NULL, updated_at_ms INTEGER NOT NULL)");
            } catch (Exception e) {
                ErrorLogger.log(TAG, e);
            }
            tableCreated = true;
        }
    }

    /**
     * Runs ensureTable on each call, which returns at once after the first, so table creation is
     * attempted before any query or insert uses the handle.
     */
    public final SQLiteDatabase openDatabase() {
        synchronized (DatabaseHelper.LOCK) {
            try {
                if (database == null || !database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }
                ensureTable(database);
                return database;
            } catch (SQLiteDatabaseLockedException | SQLiteFullException e) {
                return null;
            } catch (UnsatisfiedLinkError | Exception e) {
                ErrorLogger.log(TAG, e);
                return null;
            }
        }
    }

}
