/*
 * Stores one ext-map string and hash per ad code id in a local SQLite table. It is reached through
 * a lazily created singleton. saveExtMap writes a row and closes the database. getExtMap and
 * getAdExtHash read the extMap and current_hash of the row matching a code id, and return "" when
 * no row matches or the query fails.
 */
package com.milavex.sdk.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.milavex.sdk.MilaVexSdk;

public class AdExtMapDbHelper extends SQLiteOpenHelper {

    /**
     * volatile together with the double-checked lock in init means at most one helper is created
     * and every thread sees it.
     */
    private static volatile AdExtMapDbHelper instance;

    public static void init(Context context) {
        if (instance == null) {
            synchronized (AdExtMapDbHelper.class) {
                if (instance == null) {
                    instance = new AdExtMapDbHelper(context);
                }
            }
        }
    }

    /**
     * Falls back to the SDK's context on first use, so init need not be called first when the SDK
     * holds a context.
     */
    public static AdExtMapDbHelper getInstance() {
        if (instance != null) {
            return instance;
        } else {
            init(MilaVexSdk.getInstance().getContext());
            return instance;
        }
    }

    public AdExtMapDbHelper(Context context) {
        // Database file version 2; a version change triggers onUpgrade or onDowngrade.
        super(context, "milavex_ad_extmap.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // code_id is the primary key, so the table holds at most one row per code id.
        String dropTable = "CREATE TABLE milavex_ad ( code_id  text  primary key, current_hash text ,extMap text, created_at INTEGER);\n";
        db.execSQL(dropTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade only logs; the existing table and its rows are kept unchanged.
        AdLog.warn("SQLiteMTAHelper  onUpgrade  oldVersion = " + oldVersion + "    newVersion = " + newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade drops the table and creates it again, so all stored rows are lost.
        db.execSQL("DROP TABLE IF EXISTS milavex_ad");
        String dropTable = "CREATE TABLE milavex_ad ( code_id  text  primary key, current_hash text ,extMap text, created_at INTEGER);\n";
        db.execSQL(dropTable);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Write-ahead logging lets reads proceed while a write is in progress.
        setWriteAheadLoggingEnabled(true);
    }

    public static void saveExtMap(String codeID, String extHash, String extMapParams) {
        SQLiteDatabase db = null;
        try {
            if (AdExtMapDbHelper.getInstance() == null) {
                AdExtMapDbHelper.init(MilaVexSdk.getInstance().getContext());
            }
            db = AdExtMapDbHelper.getInstance().getWritableDatabase();
            ContentValues c = new ContentValues();
            c.put("code_id", codeID);
            // An empty hash is replaced by the current time in milliseconds, so current_hash is
            // never empty.
            if (TextUtils.isEmpty(extHash))
                extHash = System.currentTimeMillis() + "";
            c.put("current_hash", extHash);
            c.put("extMap", extMapParams);
            c.put("created_at", System.currentTimeMillis());
            // As the log text says, this is an insert-or-replace, so saving a code id again
            // overwrites its row; rtn is the row id, or -1 on error.
            long rtn = db.insertWithOnConflict("milavex_ad", null, c, 5);
            AdLog.debug("InsertOrReplace result: " + rtn);
        } catch (Throwable t) {
            t.printStackTrace();
            AdLog.error("AdTracker SQL insert error: ", t);
        } finally {
            if (null != db) {
                // The database is closed after every save, even when the write failed.
                db.close();
            }
        }
    }

    public static String getExtMap(String codeId) {
        Cursor cursor = null;
        try {
            if (AdExtMapDbHelper.getInstance() == null) {
                AdExtMapDbHelper.init(MilaVexSdk.getInstance().getContext());
            }
            SQLiteDatabase db = AdExtMapDbHelper.getInstance().getReadableDatabase();
            String sql = "select * from milavex_ad where code_id = ?";
            cursor = db.rawQuery(sql, new String[]{codeId});
            if (cursor != null && cursor.getCount() > 0) {
                // Returns the first row's extMap on the first pass; a NULL column gives null, not
                // "".
                while (cursor.moveToFirst()) {
                    String extMap = cursor.getString(cursor.getColumnIndex("extMap"));
                    return extMap;
                }
            }
        } catch (Throwable t) {
            AdLog.error("AdTracker getlogs fail", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Returns the current_hash of the first matching row, or "" when none matches or the query
     * throws.
     */
    public String getAdExtHash(String action_id) {
        String adType = null;
        Cursor cursor = null;
        try {
            if (AdExtMapDbHelper.getInstance() == null) {
                AdExtMapDbHelper.init(MilaVexSdk.getInstance().getContext());
            }
            SQLiteDatabase db = AdExtMapDbHelper.getInstance().getReadableDatabase();
            cursor = db.rawQuery("select * from milavex_ad where code_id = ?", new String[]{action_id});
            if (cursor.moveToNext()) {
                adType = cursor.getString(cursor.getColumnIndex("current_hash"));
                AdLog.debug("getAdExtHash" + adType);
                return adType;
            }
        } catch (Throwable t) {
            AdLog.error("AdTracker getlogs fail", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return "";
    }
}
