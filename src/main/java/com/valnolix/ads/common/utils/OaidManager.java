/*
 * Makes sure an encrypted OAID is cached in the valnolix_sp preferences before each caller's
 * completion, and coordinates concurrent requests. A non-empty AdSettings.p is encrypted and saved
 * straight away; otherwise requestOaid starts at most one acquisition at a time under lock and
 * queues callers' OaidCompletionGuards. scheduleAcquisition runs OaidAcquireTask alongside an 800
 * ms VendorOaidTimeoutTask, and onOaidResult caches a valid result and completes every queued
 * guard. Each queued guard also posts its own timeoutTask after 800 ms.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.valnolix.ads.common.cryptor.Cryptor;
import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.core.AdSettings;

import java.util.ArrayList;
import java.util.List;

public final class OaidManager {
    /**
     * True while an acquisition is in flight; it is set and cleared only under lock, and
     * onOaidResult completes queued guards only when it finds this set.
     */
    public static boolean acquiring;
    public static boolean unsupported;
    /**
     * Time the last acquisition started; zero means none has started, and attempts less than 5000
     * ms apart are throttled.
     */
    public static long lastAttemptTime = 0;
    /**
     * Once this reaches 10, or unsupported is set, requestOaid completes at once without trying
     * again.
     */
    public static int attemptCount = 0;
    public static final Object lock = new Object();
    public static final ArrayList<OaidCompletionGuard> pendingCallbacks = new ArrayList<>();
    /**
     * At most one vendor timeout is pending; scheduleAcquisition and onOaidResult each remove the
     * previous one first.
     */
    public static VendorOaidTimeoutTask pendingTimeout = null;

    public static void requestOaid(Context context, InitRunnable initRunnable) {
        boolean startAcquisition;
        boolean completeNow = false;
        // Created before any check so that every return path completes it.
        OaidCompletionGuard oaidCompletionGuard = new OaidCompletionGuard(initRunnable);
        if (context == null) {
            AdLog.error("Context cannot be null");
            oaidCompletionGuard.complete();
            return;
        }
        // When AdSettings.p is empty, acquisition is considered; when AdSettings.g is false, the
        // guard completes with nothing cached.
        if (JsonUtils.isNullString(AdSettings.p)) {
            if (!AdSettings.g) {
                oaidCompletionGuard.complete();
                return;
            }
            if (Build.VERSION.SDK_INT < 28) {
                AdLog.debug("Android version below 28, OAID not supported");
                oaidCompletionGuard.complete();
                return;
            }
            // A first check without the lock returns quickly when a value is already cached; the
            // recheck under lock catches a value written by another thread's onOaidResult in
            // between.
            if (!JsonUtils.isNullString(Cryptor.decrypt(context.getSharedPreferences("valnolix_sp", 0).getString("last_oaid_encode", "")))) {
                AdLog.debug("Using cached OAID");
                oaidCompletionGuard.complete();
                return;
            }
            synchronized (lock) {
                startAcquisition = true;
                if (!JsonUtils.isNullString(Cryptor.decrypt(context.getSharedPreferences("valnolix_sp", 0).getString("last_oaid_encode", "")))) {
                    startAcquisition = false;
                    completeNow = true;
                } else if (unsupported || attemptCount >= 10) {
                    AdLog.debug("OAID acquisition skipped: unsupported or attempts exhausted");
                    startAcquisition = false;
                    completeNow = true;
                } else if (acquiring) {
                    pendingCallbacks.add(oaidCompletionGuard);
                    startAcquisition = false;
                } else if (lastAttemptTime <= 0 || System.currentTimeMillis() - lastAttemptTime >= 5000) {
                    acquiring = true;
                    attemptCount++;
                    lastAttemptTime = System.currentTimeMillis();
                    pendingCallbacks.add(oaidCompletionGuard);
                } else {
                    AdLog.debug("OAID acquisition throttled");
                    completeNow = true;
                    startAcquisition = false;
                }
            }
            if (completeNow) {
                oaidCompletionGuard.complete();
                return;
            }
            // Posted for both the starter and the joiners, so each waiting guard has its own 800
            // ms timeout.
            ThreadUtils.postDelayed(oaidCompletionGuard.timeoutTask, 800L);
            if (startAcquisition) {
                scheduleAcquisition(context);
            }
            return;
        }
        String oaid = AdSettings.p;
        if (!JsonUtils.isNullString(oaid)) {
            String encrypted = Cryptor.encrypt(oaid);
            // The write is skipped when the stored string already equals the encrypted value.
            if (!encrypted.equals(context.getSharedPreferences("valnolix_sp", 0).getString("last_oaid_encode", ""))) {
                int corePoolSize = ThreadPoolHelper.CORE_POOL_SIZE;
                // Saving goes to the executor; if tryExecute refuses it, the commit happens
                // inline, but only off the main thread, so a refused save on the main thread is
                // dropped.
                if (!TaskExecutors.executor.tryExecute(new OaidSaveTask(context, encrypted)) && !ThreadUtils.isMainThread()) {
                    SharedPreferences.Editor edit = context.getSharedPreferences("valnolix_sp", 0).edit();
                    edit.putString("last_oaid_encode", encrypted);
                    edit.commit();
                }
            }
        }
        // In this branch the guard completes without waiting for the background save.
        oaidCompletionGuard.complete();
    }

    public static void scheduleAcquisition(Context context) {
        synchronized (lock) {
            if (pendingTimeout != null) {
                ThreadUtils.mainHandler.removeCallbacks(pendingTimeout);
                pendingTimeout = null;
            }
            pendingTimeout = new VendorOaidTimeoutTask(context);
            ThreadUtils.postDelayed(pendingTimeout, 800L);
        }
        int corePoolSize = ThreadPoolHelper.CORE_POOL_SIZE;
        // If the executor refuses the task, onOaidResult is called with null so the attempt ends
        // and the queued guards are released.
        if (TaskExecutors.executor.tryExecute(new OaidAcquireTask(context))) {
            return;
        }
        AdLog.error("Schedule OAID acquisition failed");
        onOaidResult(context, null, false);
    }

    public static void onOaidResult(Context context, String oaid, boolean retryOnInvalid) {
        boolean hadPending;
        List<OaidCompletionGuard> list = null;
        synchronized (lock) {
            if (pendingTimeout != null) {
                ThreadUtils.mainHandler.removeCallbacks(pendingTimeout);
                pendingTimeout = null;
            }
            // Only a result that finds acquiring set drains the queue; a second arrival for the
            // same attempt, such as the vendor timeout after the real answer, completes nothing,
            // though a valid OAID is still cached below.
            if (acquiring) {
                acquiring = false;
                list = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                hadPending = true;
            } else {
                hadPending = false;
            }
        }
        // The cache write happens outside the lock, and only for a non-empty, non-zero value with
        // a context.
        if (!isInvalidOaid(oaid) && context != null && !JsonUtils.isNullString(oaid)) {
            String encrypt = Cryptor.encrypt(oaid);
            SharedPreferences.Editor edit = context.getSharedPreferences("valnolix_sp", 0).edit();
            edit.putString("last_oaid_encode", encrypt);
            edit.commit();
            AdLog.debug("OAID cached successfully");
        }
        if (hadPending) {
            // Guards complete outside the lock so that their work does not run while other threads
            // wait on it.
            for (int i = 0; i < list.size(); i++) {
                list.get(i).complete();
            }
            // The fallback OaidLoadTask runs only when retryOnInvalid is set, this call drained
            // the queue, and the result was invalid.
            if (retryOnInvalid && isInvalidOaid(oaid) && context != null) {
                int corePoolSize = ThreadPoolHelper.CORE_POOL_SIZE;
                if (!TaskExecutors.executor.tryExecute(new OaidLoadTask(context))) {
                    AdLog.error("Schedule fallback OAID acquisition failed");
                }
            }
        }
    }

    public static boolean isInvalidOaid(String oaid) {
        // The all-zero UUID string counts as invalid, the same as an empty value.
        return JsonUtils.isNullString(oaid) || "00000000-0000-0000-0000-000000000000".equals(oaid);
    }
}
