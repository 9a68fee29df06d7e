/*
 * Runs database deletes off the calling thread through one shared executor. delete wraps its
 * arguments in a DbDeleteTask and submits it. The listener hears from this class only when the
 * submission itself throws.
 */
package com.milavex.sdk.core;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DbExecutor {
  private static final DbExecutor INSTANCE = new DbExecutor();
  private final ThreadPoolExecutor executor;

  private DbExecutor() {
    // One worker thread and a ten-slot bounded queue keep deletes strictly serial; tasks that do
    // not fit go to DbRejectedHandler.
    this.executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue(10), new DbRejectedHandler());
}

  public static synchronized DbExecutor getInstance() {
    return INSTANCE;
}



  public void delete(SQLiteDatabase db, String table, String whereClause, final DbResultListener listener) {
      try {
          executor.submit(new DbDeleteTask(this, db, table, whereClause, listener));
          return;
        } catch (Throwable e) {
          // A failed submit is logged and turned into onFailed, so the caller is still told once.
          AdLog.error("DBOperator delete error: ", e);
          listener.onFailed(new Error(e.getMessage()));
        }
    }
}
