/*
 * Records package names in a single-table SQLite database. Both static methods are synchronized on
 * the class, create the singleton on demand from the SDK context, and open and close the database
 * on every call. Inserting a name that already exists replaces its row. A query returns every
 * non-blank name. Any failure is logged and swallowed rather than thrown.
 */
package com.milavex.sdk.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milavex.sdk.MilaVexSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one table, milavex_ad, with one row per package name and the time in milliseconds that row
 * was last written.
 */
public class AppPackageDbHelper extends SQLiteOpenHelper {

    private static volatile AppPackageDbHelper instance;

    /**
     * Double-checked locking: the first context passed in wins, and later calls are ignored.
     */
    public static void initInstance(Context context) {
        if (instance == null) {
            synchronized (AppPackageDbHelper.class) {
                if (instance == null) {
                    instance = new AppPackageDbHelper(context);
                }
            }
        }
    }

    public static synchronized void insertAppPkg(String packageName) {
        SQLiteDatabase db = null;
        try {
            final AppPackageDbHelper instance = AppPackageDbHelper.getInstance();
            if (instance == null) {
                initInstance(MilaVexSdk.getInstance().getContext());
            }
            db = AppPackageDbHelper.getInstance().getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("app_pkgname", packageName);
            values.put("created_at", System.currentTimeMillis());
            // app_pkgname is the primary key, so inserting the same name twice keeps one row, with
            // the later created_at. The result is the row id, or -1 on failure.
            long affectedRowNum = db.insertWithOnConflict("milavex_ad", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            AdLog.debug("InsertOrReplace result: " + affectedRowNum);

        } catch (Throwable t) {
            t.printStackTrace();
            AdLog.error("AdTracker SQL insert error: ",t);
        } finally {
            if (db != null) {
                // Closing here means each call opens the database anew through the helper.
                db.close();
            }
        }
    }

    public static synchronized List queryAppPkgs() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<String> result = new ArrayList<>();

        try {
            final AppPackageDbHelper instance = AppPackageDbHelper.getInstance();
            if (instance == null) {
                initInstance(MilaVexSdk.getInstance().getContext());
            }
            db = AppPackageDbHelper.getInstance().getReadableDatabase();
            cursor = db.rawQuery("SELECT app_pkgname FROM milavex_ad", null);
            // moveToFirst is false on an empty table, which leaves the list empty.
            if (cursor != null && cursor.moveToFirst()) {
                int colIndex = cursor.getColumnIndex("app_pkgname");
                do {
                    // If the column is missing, every row is skipped and the result stays empty.
                    if (colIndex >= 0) {
                        String pkgName = cursor.getString(colIndex);
                        // Null and whitespace-only names such as "  " are dropped.
                        if (pkgName != null && !pkgName.trim().isEmpty()) {
                            result.add(pkgName);
                        }
                    }
                } while (cursor.moveToNext());
            }

        } catch (Throwable t) {
            AdLog.error("AdTracker getAppPkg fail", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // After an exception, this returns whatever names were collected before it.
        return result;
    }

    public static AppPackageDbHelper getInstance() {
        if (instance != null) {
            return instance;
        }
        initInstance(MilaVexSdk.getInstance().getContext());
        return instance;
    }

    public AppPackageDbHelper(Context context) {
        // Schema version 2 is compared with the stored version to choose between onUpgrade and
        // onDowngrade.
        super(context, "milavex_app_pkg.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE milavex_ad ( app_pkgname  text  primary key, created_at INTEGER);\n");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade only logs, so existing rows and the schema are kept as they are.
        AdLog.info("SQLiteMTAHelper  onUpgrade  oldVersion = " + oldVersion + "    newVersion = " + newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade discards all stored package rows and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS milavex_ad");
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Turns on write-ahead logging each time the database is opened.
        setWriteAheadLoggingEnabled(true);
    }
}
