/*
 * Stores batches of ad units in the SQLite table ad_unit_group_pool, one row per request id, each
 * row holding the serialized batch, its comma-joined log ids, a state and timestamps. A lazily
 * built singleton from getInstance backs every static operation, and each one returns quietly (0,
 * an empty list or nothing) when the SDK has no context or the database throws, logging the error.
 * Operations on a single log id first read all rows of a code id, match the id inside each row's
 * comma list, then act on matching rows by their exact stored list.
 */
package com.milavex.sdk.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.base.models.MilavexAdUnit;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AdUnitPoolHelper extends SQLiteOpenHelper {
    /**
     * State written by unlockByCodeIdExceptLogId; it equals the column default of 0 in the schema.
     */
    public static final int UNLOCKED_STATE = 0;
    /**
     * Volatile so the double-checked creation in getInstance hands other threads a fully built
     * helper.
     */
    private static volatile AdUnitPoolHelper instance = null;

    // The ad_log_id column holds a comma-separated list of log ids.
    private static boolean containsAdLogId(String adLogIds, String targetId) {
        // Matches whole entries only: for "a1,a12" the target "a1" returns true, while "a" returns
        // false because the split gives [a1, a12]. An empty list or empty target returns false.
        if (TextUtils.isEmpty(adLogIds) || TextUtils.isEmpty(targetId)) {
            return false;
        }
        String[] ids = adLogIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            if (targetId.equals(ids[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns one AdLogItem per row of the code id, pairing the stored log-id list (key) with the
     * row state (count); the list is empty for an empty code id, a missing helper or a failed
     * query.
     */
    private static List<AdLogItem> getLightItemsByCodeId(String codeId) {
        List<AdLogItem> result = new ArrayList<>();
        if (TextUtils.isEmpty(codeId)) {
            return result;
        }
        Cursor cursor = null;
        try {
            AdUnitPoolHelper helper = getInstance();
            if (helper == null) {
                return result;
            }
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query("ad_unit_group_pool",
                    new String[]{"ad_log_id", "state"},
                    "code_id=?",
                    new String[]{codeId},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String boundAdLogId = cursor.getString(cursor.getColumnIndex("ad_log_id"));
                int state = cursor.getInt(cursor.getColumnIndex("state"));
                result.add(new AdLogItem(boundAdLogId, state));
            }
        } catch (Throwable t) {
            AdLog.error("SQLAdsPool getLightItemsByCodeId error: ", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Updates only rows whose ad_log_id equals the given string exactly, so callers must pass a
     * row's full stored list, not one id taken from it.
     */
    private static void updateStateByAdLogIds(String codeId, String adLogId, int state) {
        if (TextUtils.isEmpty(codeId) || TextUtils.isEmpty(adLogId)) {
            return;
        }
        try {
            AdUnitPoolHelper helper = getInstance();
            if (helper == null) {
                return;
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("state", state);
            db.update("ad_unit_group_pool", values,
                    "code_id=? AND ad_log_id=?",
                    new String[]{codeId, adLogId});
        } catch (Throwable t) {
            AdLog.error("SQLAdsPool updateStateByAdLogIds error: ", t);
        }
    }

    /**
     * Sets the state on every row of the code whose list contains the target id: rows come from
     * getLightItemsByCodeId, are filtered with containsAdLogId, and each match is updated by its
     * full stored list. Example: target "b" matches a row stored as "a,b,c", which is then updated
     * with ad_log_id = "a,b,c".
     */
    public static void updateStateByAdLogId(String adCodeId, String targetAdLogId, int state) {
        if (TextUtils.isEmpty(adCodeId) || TextUtils.isEmpty(targetAdLogId)) {
            return;
        }
        try {
            List<AdLogItem> items = getLightItemsByCodeId(adCodeId);
            for (int i = 0; i < items.size(); i++) {
                AdLogItem item = items.get(i);
                if (item != null && containsAdLogId(item.key, targetAdLogId)) {
                    updateStateByAdLogIds(adCodeId, item.key, state);
                }
            }
        } catch (Throwable t) {
            AdLog.error("SQLAdsPool updateStateByAdLogId error: ", t);
        }
    }

    /**
     * Deletes by exact match on the stored list and returns the number of rows removed, 0 on empty
     * input or error.
     */
    public static int deleteByAdLogIds(String codeId, String adLogId) {
        if (TextUtils.isEmpty(codeId) || TextUtils.isEmpty(adLogId)) {
            return 0;
        }
        try {
            AdUnitPoolHelper helper = getInstance();
            if (helper == null) {
                return 0;
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.delete("ad_unit_group_pool",
                    "code_id=? AND ad_log_id=?",
                    new String[]{codeId, adLogId});
        } catch (Throwable t) {
            AdLog.error("SQLAdsPool deleteByAdLogIds error: ", t);
            return 0;
        }
    }

    /**
     * Sums deletions over every row of the code whose list contains the id. Example: rows "a,b"
     * and "b" with id "b" are both matched and each removed by its exact list, returning 2.
     */
    public static int deleteByAdLogId(String adCodeId, String adLogId) {
        if (TextUtils.isEmpty(adCodeId) || TextUtils.isEmpty(adLogId)) {
            return 0;
        }
        try {
            int totalDeleted = 0;
            List<AdLogItem> items = getLightItemsByCodeId(adCodeId);
            for (int i = 0; i < items.size(); i++) {
                AdLogItem item = items.get(i);
                if (item != null && containsAdLogId(item.key, adLogId)) {
                    totalDeleted += deleteByAdLogIds(adCodeId, item.key);
                }
            }
            return totalDeleted;
        } catch (Throwable t) {
            AdLog.error("SQLAdsPool deleteByAdLogId error: ", t);
            return 0;
        }
    }

    /**
     * Removes every row of the code id whatever its state, returning the count.
     */
    public static int clearByCodeId(String codeId) {
        if (TextUtils.isEmpty(codeId)) {
            return 0;
        }
        try {
            AdUnitPoolHelper helper = getInstance();
            if (helper == null) {
                return 0;
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.delete("ad_unit_group_pool",
                    "code_id=?",
                    new String[]{codeId});
        } catch (Throwable t) {
            AdLog.error("SQLAdsPool clearByCodeId error: ", t);
            return 0;
        }
    }

    /**
     * Resets to UNLOCKED_STATE each row of the code whose state is 1, except a row whose stored
     * list equals ignoreAdLogId exactly; an empty ignore id unlocks all of them.
     */
    public static void unlockByCodeIdExceptLogId(String adCodeId, String ignoreAdLogId) {
        if (TextUtils.isEmpty(adCodeId)) {
            return;
        }
        try {
            List<AdLogItem> items = getLightItemsByCodeId(adCodeId);
            for (int i = 0; i < items.size(); i++) {
                AdLogItem item = items.get(i);
                if (item == null) {
                    continue;
                }
                // item.count carries the row state here (see getLightItemsByCodeId), so only rows
                // in state 1 are touched.
                if (item.count != 1) {
                    continue;
                }
                // The check compares the whole stored list, so an ignore id that is only one entry
                // of a multi-id list does not exclude that row.
                if (TextUtils.isEmpty(item.key) || TextUtils.isEmpty(ignoreAdLogId) || !item.key.equals(ignoreAdLogId)) {
                    updateStateByAdLogIds(adCodeId, item.key, UNLOCKED_STATE);
                }
            }
        } catch (Throwable t) {
            AdLog.error("SQLAdsPool unlockByCodeIdExceptLogId error: ", t);
        }
    }

    public AdUnitPoolHelper(Context context) {
        // Database file name and schema version 2; opening a file at a lower version runs
        // onUpgrade, at a higher one onDowngrade.
        super(context, "milavex_ad_unit_group_pool.db", null, 2);
    }

    /**
     * Returns null while MilaVexSdk has no context, which is why every caller checks the result;
     * the helper is built on the application context rather than the one supplied.
     */
    public static AdUnitPoolHelper getInstance() {
        if (instance != null) {
            return instance;
        }

        Context context = MilaVexSdk.getInstance().getContext();
        if (instance == null && context != null) {
            synchronized (AdUnitPoolHelper.class) {
                // Re-checked under the class lock so two threads passing the first check together
                // still create only one instance.
                if (instance == null) {
                    instance = new AdUnitPoolHelper(context.getApplicationContext());
                }
            }
            return instance;
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // request_id is the primary key, so a later insert with the same id replaces the row under
        // CONFLICT_REPLACE.
        db.execSQL("CREATE TABLE ad_unit_group_pool (" +
                "request_id TEXT PRIMARY KEY, " +
                "code_id TEXT NOT NULL, " +
                "ad_type INTEGER NOT NULL, " +
                "ad_log_id TEXT, " +
                "ad_data TEXT NOT NULL, " +
                "state INTEGER DEFAULT 0, " +
                "use_time INTEGER DEFAULT 0, " +
                "ad_time INTEGER NOT NULL" +
                ");");
        db.execSQL("CREATE INDEX idx_ad_unit_group_pool_query " +
                "ON ad_unit_group_pool(code_id, ad_type, state);");
        db.execSQL("CREATE INDEX idx_ad_unit_group_pool_ad_time " +
                "ON ad_unit_group_pool(ad_time);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AdLog.info("SQLAdsPoolHelper onUpgrade oldVersion = " + oldVersion
                + " newVersion = " + newVersion);
        // From version 1 the existing rows are kept and only use_time is added; if that fails the
        // error is logged and the old table stays. Any other upgrade drops and rebuilds the table,
        // losing all stored ads.
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE ad_unit_group_pool ADD COLUMN use_time INTEGER DEFAULT 0");
            } catch (Throwable e) {
                AdLog.error("SQLAdsPool add use_time column error: ", e);
            }
            return;
        }
        db.execSQL("DROP TABLE IF EXISTS ad_unit_group_pool");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade always discards stored rows and rebuilds the schema.
        db.execSQL("DROP TABLE IF EXISTS ad_unit_group_pool");
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Write-ahead logging is switched on each time the database is opened.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Writes a batch of ad units as one row. adType comes from the first unit only, log ids are
     * joined with commas, and the whole list is Java-serialized then Base64-encoded without line
     * breaks. Nothing is written when the request id, code id or encoding is empty, or when any of
     * the batch's log ids already appears in any stored row.
     */
    public static void saveAdUnits(String requestId, String codeId,
                                   ArrayList<MilavexAdUnit> adUnits, int state) {
        if (instance == null) {
            getInstance();
        }

        int adType = 0;
        if (adUnits != null && !adUnits.isEmpty() && adUnits.get(0) != null) {
            adType = adUnits.get(0).getAd_type();
        }

        // Null units and empty log ids are skipped; example: units with log ids "x", a null unit,
        // "" and "y" give "x,y".
        String adLogIds = "";
        if (adUnits != null && !adUnits.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < adUnits.size(); i++) {
                MilavexAdUnit unit = adUnits.get(i);
                if (unit == null || TextUtils.isEmpty(unit.getLogId())) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(unit.getLogId());
            }
            adLogIds = builder.toString();
        }

        String encodedAdUnits = "";
        if (adUnits != null && !adUnits.isEmpty()) {
            ByteArrayOutputStream baos = null;
            ObjectOutputStream oos = null;
            try {
                baos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(baos);
                oos.writeObject(adUnits);
                oos.flush();
                // If serialization throws, encodedAdUnits stays empty and the guard below skips
                // the insert.
                encodedAdUnits = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            } catch (Throwable t) {
                AdLog.error("SQLAdsPool encodeAdUnits error: ", t);
            } finally {
                try {
                    if (oos != null) {
                        oos.close();
                    }
                    if (baos != null) {
                        baos.close();
                    }
                } catch (Throwable e) {
                    AdLog.error("SQLAdsPool encode close error: ", e);
                }
            }
        }

        if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(codeId) || TextUtils.isEmpty(encodedAdUnits)) {
            return;
        }

        // Skip the insert when any of the log ids is already stored in the pool.
        boolean exists = false;
        if (!TextUtils.isEmpty(adLogIds)) {
            Cursor cursor = null;
            try {
                AdUnitPoolHelper helper = getInstance();
                if (helper == null) {
                    return;
                }
                SQLiteDatabase db = helper.getReadableDatabase();
                // Scans every row of the table, not only this code id, so a log id stored under
                // any code blocks the insert.
                cursor = db.query("ad_unit_group_pool",
                        new String[]{"ad_log_id"},
                        null, null, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    String storedAdLogIds = cursor.getString(cursor.getColumnIndex("ad_log_id"));
                    if (TextUtils.isEmpty(storedAdLogIds) || TextUtils.isEmpty(adLogIds)) {
                        continue;
                    }
                    // Example: a batch "x,y" against a stored "y,z" matches on "y", sets exists
                    // and ends the scan.
                    String[] targetIds = adLogIds.split(",");
                    boolean matched = false;
                    for (int i = 0; i < targetIds.length; i++) {
                        if (containsAdLogId(storedAdLogIds, targetIds[i])) {
                            matched = true;
                            break;
                        }
                    }
                    if (matched) {
                        exists = true;
                        break;
                    }
                }
            } catch (Throwable t) {
                AdLog.error("SQLAdsPool existsByAdLogId error: ", t);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (exists) {
            return;
        }

        try {
            AdUnitPoolHelper helper = getInstance();
            if (helper == null) {
                return;
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("request_id", requestId);
            values.put("code_id", codeId);
            values.put("ad_type", adType);
            values.put("ad_log_id", adLogIds);
            values.put("ad_data", encodedAdUnits);
            values.put("state", state);
            // A new row starts with use_time 0 and ad_time set to the insert time in milliseconds.
            values.put("use_time", 0L);
            values.put("ad_time", System.currentTimeMillis());
            // CONFLICT_REPLACE overwrites an existing row with the same request_id instead of
            // failing.
            db.insertWithOnConflict("ad_unit_group_pool",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable t) {
            AdLog.error("SQLAdsPool insert error: ", t);
        }
    }
}
