/*
 * SQLite store of JSON ad settings per code id, kept as a lazily created singleton tied to the SDK
 * context. insertSetting writes one row keyed by a hash inside a transaction, removing the oldest
 * row for that code id when it already holds five. getAdSetting reads one row by hash or code id,
 * and getHashes lists every hash for a code id. Errors in these operations are logged and not
 * rethrown, so callers get empty results instead of exceptions.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.milavex.sdk.MilaVexSdk;

import java.util.HashMap;

public class SettingDatabase extends SQLiteOpenHelper {
    private static volatile SettingDatabase instance = null;
    private static final int SQLITE2_DB_VERSION = 2;
    private static final String SQLITE2_DB_NAME = "milavex_ad_setting.db";
    private static final String TABLE_SETTING = "milavex_ad";

    public static void init(Context context) {
        if (instance == null) {
            synchronized (SettingDatabase.class) {
                if (instance == null) {
                    instance = new SettingDatabase(context);
                }
            }
        }
    }

    public static SettingDatabase getInstance() {
        if (instance != null) {
            return instance;
        } else {
            // When init was never called, the context is taken from the SDK singleton on first
            // use.
            init(MilaVexSdk.getInstance().getContext());
            return instance;
        }
    }

    public SettingDatabase(Context context) {
        super(context, SQLITE2_DB_NAME, null, SQLITE2_DB_VERSION);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade drops all stored settings and recreates the same schema as onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING);
        db.execSQL("CREATE TABLE " + TABLE_SETTING + " ( " + "s_hash  text  primary key, " + "code_id text ," + "settingMap text, "
                + "created_at INTEGER);\n");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_SETTING + " ( " + "s_hash  text  primary key, " + "code_id text ," + "settingMap text, "
                + "created_at INTEGER);\n");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade only logs, so existing rows and schema are kept as they are.
        AdLog.verbose("SQLiteMTAHelper  onUpgrade  oldVersion = " + oldVersion + "    newVersion = " + newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Write-ahead logging is switched on each time the database opens.
        setWriteAheadLoggingEnabled(true);
    }

    public static void insertSetting(String codeId, String hash, String jsonString) {
        SQLiteDatabase db = null;
        try {
            SqlUtils.SqlQuery.SqlQueryBuilder builder = new SqlUtils.SqlQuery.SqlQueryBuilder();
            builder.table(TABLE_SETTING);

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("code_id", codeId);
            // Without a hash, the current time in milliseconds becomes the primary key, for
            // example "1700000000000".
            map.put("s_hash", TextUtils.isEmpty(hash) ? System.currentTimeMillis()+"" : hash);
            map.put("settingMap", jsonString);
            // created_at is stored as a Long, so the binding loop below binds it with bindLong,
            // and the oldest-first ordering relies on it.
            map.put("created_at", System.currentTimeMillis());

            if(SettingDatabase.getInstance() == null){
                SettingDatabase.init(MilaVexSdk.getInstance().getContext());
            }

            db = SettingDatabase.getInstance().getWritableDatabase();
            final SQLiteDatabase slaveDb = SettingDatabase.getInstance().getReadableDatabase();

            try {
                // Existing rows for the code id are read oldest first, so the first row is the one
                // to evict.
                Cursor cursor = slaveDb.rawQuery("select * from " + TABLE_SETTING + " where " + "code_id = ?"
                        + " ORDER BY created_at ASC ", new String[]{String.valueOf(codeId)});

                if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
                    // getColumnIndex returns -1 when the row has no such column, and the check
                    // then skips copying the value.
                    int index = cursor.getColumnIndex("current_hash");
                    if(index >= 0){
                        map.put("current_hash",cursor.getString(index));
                    }
                }

                // keeps at most five settings per code id by dropping the oldest one
                if(cursor.getCount() == 5){
                    // With exactly five rows, the oldest is deleted before the insert, so the
                    // count goes 5 → 4 → 5.
                    if(cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("s_hash");
                        String s_hash = cursor.getString(index);
                        db.delete(TABLE_SETTING,"s_hash=?",new String[]{String.valueOf(s_hash)});
                    }
                }
                cursor.close();
            }catch (Exception e){
                e.printStackTrace();
                AdLog.warn("-------hash Exception "+ e.getMessage());
            }


            builder.values(map);
            // The transaction opens only after the eviction, so the delete above is not part of
            // it.
            db.beginTransaction();
            SqlUtils.SqlQuery sqlQuery = builder.build();
            SQLiteStatement statement = db.compileStatement(builder.build().sql);
            // SQLiteStatement parameters are 1-based, so the column at list index i - 1 is bound
            // to parameter i, keeping the order of the built SQL.
            for (int i = 1; i <= builder.build().columns.size(); i++) {
                final String column = (String) sqlQuery.columns.get(i - 1);
                final Object value = sqlQuery.values.get(column);
                if (value == null) {
                    statement.bindNull(i);
                    continue;
                }
                String valueStr;
                if (value instanceof String) {
                    valueStr = (String) value;
                    statement.bindString(i, valueStr);
                } else if (value instanceof Long) {
                    statement.bindLong(i, (Long) value);
                } else if (value instanceof Double) {
                    statement.bindDouble(i, (Double) value);
                } else {
                    // Values of other types, such as Integer, are bound as their toString text.
                    valueStr = value.toString();
                    statement.bindString(i, valueStr);
                }
            }
            statement.execute();
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            AdLog.error("AdTracker SQL MTA insert error1: ", e);
        } finally {
            try {
                if (db != null) {
                    // endTransaction commits only if setTransactionSuccessful was reached;
                    // otherwise the insert is rolled back.
                    db.endTransaction();
                }
            } catch (Throwable t) {
                AdLog.error("AdTracker SQL MTA insert error2: ", t);
            }
        }
    }

    public String[] getAdSetting(String codeId, String hash) {
        // Only slots 0 (settings JSON) and 1 (hash) are filled; slots 2 and 3 stay null, and all
        // four stay null when no row matches or the query fails.
        String[] settingAndHash = new String[4];
        Cursor cursor = null;
        try {
            if (SettingDatabase.getInstance() == null) {
                SettingDatabase.init(MilaVexSdk.getInstance().getContext());
            }
            final SQLiteDatabase db = SettingDatabase.getInstance().getReadableDatabase();
            // A non-empty hash selects by primary key; otherwise the first row the code id query
            // yields is used.
            if(!TextUtils.isEmpty(hash)){
                cursor = db.query(TABLE_SETTING,null,"s_hash=?",new String[]{hash},null,null,null);
            }else {
                cursor = db.rawQuery("select * from " + TABLE_SETTING + " where "
                        + "code_id = ?", new String[]{String.valueOf(codeId)});
            }
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("settingMap");
                settingAndHash[0] = cursor.getString(index);
                index = cursor.getColumnIndex("s_hash");
                settingAndHash[1] = cursor.getString(index);
            }
            AdLog.debug("------getAdSetting " + settingAndHash[1] + " "+ settingAndHash[0]);
        } catch (Throwable e) {
            AdLog.error("AdTracker getlogs fail", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return settingAndHash;
    }

    public String getHashes(String codeId){
        Cursor cursor = null;
        try {
            if (SettingDatabase.getInstance() == null) {
                SettingDatabase.init(MilaVexSdk.getInstance().getContext());
            }
            final SQLiteDatabase db = SettingDatabase.getInstance().getReadableDatabase();
            cursor = db.rawQuery("select * from " + TABLE_SETTING + " where "
                    + "code_id = ?", new String[]{String.valueOf(codeId)});
            StringBuilder builder = new StringBuilder();
            // Hashes are joined with a trailing comma, for example "a,b,". No rows give "", and so
            // does any failure.
            while (cursor.moveToNext()){
                int index = cursor.getColumnIndex("s_hash");
                builder.append(cursor.getString(index));
                builder.append(",");
            }
            return builder.toString();
        } catch (Throwable e) {
            AdLog.error("AdTracker getlogs fail", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }
}
