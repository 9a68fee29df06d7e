/*
 * Lets a caller block until a bound service's binder arrives. onServiceConnected hands the binder
 * to a ServiceConnectedTask on a shared pool, that task can reach the one-slot queue through
 * getBinderQueue, and takeBinder waits on that queue. Each instance allows one takeBinder call.
 */
package com.milavex.sdk.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PpsServiceConnection implements ServiceConnection {
    /**
     * Shared by every connection. With zero core threads, tasks queue (up to 2048) and run on a
     * single worker until the queue fills, then on up to three workers; once both limits are hit,
     * new tasks are dropped silently.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(2048), new ThreadPoolExecutor.DiscardPolicy());
    boolean bound = false;
    private final LinkedBlockingQueue binderQueue = new LinkedBlockingQueue(1);

    public IBinder takeBinder() throws InterruptedException {
        // A second call throws IllegalStateException, because the flag is set before the blocking
        // take.
        if (this.bound) {
            throw new IllegalStateException();
        }
        this.bound = true;
        // Blocks until a binder is in the queue; an interrupt throws InterruptedException and
        // leaves the flag set.
        return (IBinder) this.binderQueue.take();
    }

    public static LinkedBlockingQueue getBinderQueue(PpsServiceConnection ppsServiceConnection) {
        return ppsServiceConnection.binderQueue;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d("PPSSerivceConnection", "onServiceConnected");
        ServiceConnectedTask connectedTask = new ServiceConnectedTask(this, iBinder);
        executor.execute(connectedTask);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d("PPSSerivceConnection", "onServiceDisconnected " + System.currentTimeMillis());
    }
}
