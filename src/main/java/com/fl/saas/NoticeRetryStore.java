/*
 * Keeps a SQLite table of notice URLs awaiting retry, keyed by notice type and an MD5 key.
 * recordRetry inserts a row with count 1 the first time and raises the count on later calls,
 * deleting the row once the count would pass the limit. getPendingRetries returns the oldest rows
 * of a type, and removeRetry deletes one by id. URLs pass through UrlCodec, and every public
 * method catches and logs its own errors, so callers get empty results or no change rather than
 * exceptions.
 */
package com.fl.saas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fl.saas.adx.util.LogcatUtil;

import java.util.ArrayList;
import java.util.List;

class NoticeRetryStore {
    private final NoticeRetryDbHelper dbHelper;

    public NoticeRetryStore(Context context) {
        // The application context lets the helper outlive the caller's component without holding
        // on to it.
        dbHelper 	= new NoticeRetryDbHelper(context.getApplicationContext());
    }

    /**
     * Returns "" for empty input, a null result or any exception, so callers can test the result
     * with isEmpty alone.
     */
    private String encryptUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            String encryptedUrl = UrlCodec.encrypt(url);
            return encryptedUrl == null ? "" : encryptedUrl;
        } catch (Throwable t) {
            LogcatUtil.debug(t);
            return "";
        }
    }

    private String decryptUrl(String encryptedUrl) {
        try {
            return UrlCodec.decrypt(encryptedUrl);
        } catch (Throwable t) {
            LogcatUtil.debug(t);
            return null;
        }
    }

    public void removeRetry(long id) {
        try {
            SQLiteDatabase db 	= dbHelper.getWritableDatabase();
            deleteById(db, id);
        } catch (Throwable t) {
            LogcatUtil.debug(t);
        }
    }

    private void deleteById(SQLiteDatabase db, long id) {
        db.delete("notice_retry",
                "_id=?",
                new String[] { String.valueOf(id) });
    }
    private RetryRecord readRecord(Cursor cursor) {
        RetryRecord record = new RetryRecord();
        record.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        record.noticeType = cursor.getString(cursor.getColumnIndexOrThrow("notice_type"));
        record.urlMd5 = cursor.getString(cursor.getColumnIndexOrThrow("url_md5"));
        record.retryCount = cursor.getInt(cursor.getColumnIndexOrThrow("retry_count"));
        record.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        // The stored column is passed through encryptUrl, so a record's url is the encoded form,
        // and it is "" when encoding fails.
        record.url = encryptUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
        return record;
    }

    // 获取指定类型待重试的链接（按创建时间升序）
    public List getPendingRetries(String noticeType, int limit) {
        List results = new ArrayList();
        // An empty type or a non-positive limit returns an empty list without opening the
        // database.
        if (TextUtils.isEmpty(noticeType) || limit <= 0) {
            return results;
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("notice_retry",null,
                    "notice_type=?",
                    new String[]{noticeType},
                    null,
                    null,
                    "created_at ASC",
                    String.valueOf(limit));

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RetryRecord record = readRecord(cursor);
                    // Rows whose url comes back empty are left out, so the list can be shorter
                    // than limit.
                    if (record != null && !TextUtils.isEmpty(record.url)) {
                        results.add(record);
                    }
                }
            }

        } catch (Throwable t) {
            // Any error returns whatever rows were already added.
            LogcatUtil.debug(t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    private RetryRecord findRecord(SQLiteDatabase db, String noticeType, String urlMd5) {
        Cursor cursor = null;
        try {
            cursor = db.query("notice_retry", null, "notice_type=? AND url_md5=?",
                    new String[]{noticeType, urlMd5}, null,
                    null, null, "1");

            // Limit "1" means at most the first matching row is read; no match or an error gives
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                return readRecord(cursor);
            }
        } catch (Throwable t) {
            LogcatUtil.debug(t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public void recordRetry(String urlMd5, String noticeType, int maxRetryCount) {
        if (TextUtils.isEmpty(urlMd5) || TextUtils.isEmpty(noticeType) || maxRetryCount <= 0) {
            return;
        }
        // The incoming string is hashed to form the url_md5 lookup key, and separately decoded to
        // get the url stored in the row.
        String urlMd5Key = Md5Util.md5(urlMd5);
        if (TextUtils.isEmpty(urlMd5Key)) {
            return;
        }
        String urlDecrypted = decryptUrl(urlMd5);
        if (TextUtils.isEmpty(urlDecrypted)) {
            return;
        }

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            RetryRecord existing = findRecord(db, noticeType, urlMd5Key);

            if (existing == null) {
                ContentValues values = new ContentValues();
                values.put("notice_type", noticeType);
                values.put("url", urlDecrypted);
                values.put("url_md5", urlMd5Key);
                values.put("retry_count", 1);
                values.put("created_at", System.currentTimeMillis());
                // CONFLICT_IGNORE returns -1 instead of throwing when a constraint rejects the
                // insert, so the code re-reads the row and counts this call as a retry; a
                // successful insert ends the call at count 1.
                long newId = db.insertWithOnConflict("notice_retry",
                        null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (newId >= 0) {
                    return;
                }
                existing = findRecord(db, noticeType, urlMd5Key);
                if (existing == null) {
                    return;
                }
            }

            int nextCount = existing.retryCount + 1;
            // With maxRetryCount 3, calls give counts 1, 2 and 3, and the fourth call deletes the
            // row instead of writing 4.
            if (nextCount > maxRetryCount) {
                deleteById(db, existing.id);
                return;
            }

            ContentValues updateValues = new ContentValues();
            updateValues.put("retry_count", nextCount);
            db.update("notice_retry",updateValues,
                    "_id=?",
                    new String[]{String.valueOf(existing.id)});
        } catch (Throwable t) {
            LogcatUtil.debug(t);
        }
    }
}
