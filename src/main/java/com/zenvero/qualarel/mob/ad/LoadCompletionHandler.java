package com.zenvero.qualarel.mob.ad;

import android.util.Log;

import com.zenvero.qualarel.entity.BidRequestEntity;

import config.AdConfig;

import qualarel.core.AdLoadParams;

import log.ErrorLogger;

import org.json.JSONObject;

/**
 * Manages load 生命周期 and coordinates timeout behavior for ad loading.
 *
 * <p>Wraps a {@link LogDataProxy} and an {@link AdLoadRequestController} so that only the
 * first completion (in time or timed out) drives the final state and its log.</p>
 */
public final class LoadCompletionHandler {
    public final AdLoadRequestController controller;
    /**
     * Volatile so a holder swapped on another thread is seen; readers copy it to a local once
     * before use.
     */
    public volatile LogDataProxy reportHolder;

    public LoadCompletionHandler(AdLoadRequestController controller, LogDataProxy reportHolder) {
        this.controller = controller;
        this.reportHolder = reportHolder;
    }

    /**
     * A null adLoadParams passes timeout 0 to getLoadTimeout. A null onTimeout becomes a no-op, so
     * the controller always has a callback.
     */
    public static LoadCompletionHandler create(
            BidRequestEntity.SpaceScene scene,
            AdLoadParams adLoadParams,
            LogDataProxy reportHolder,
            Runnable onTimeout) {
        int timeoutMs = AdConfig.getLoadTimeout(scene, adLoadParams != null ? adLoadParams.timeout : 0);
        AdLoadRequestController controller =
                AdLoadRequestController.start(timeoutMs, onTimeout != null ? onTimeout : () -> {});
        LoadCompletionHandler handler = new LoadCompletionHandler(controller, reportHolder);
        if (reportHolder != null) {
            // 日志的起始时间取控制器的起始时间
            reportHolder.startElapsedTime = controller.startElapsedMillis;
        }
        return handler;
    }

    /**
     * Re-arms the load timeout with the current parameters; only takes effect while the
     * controller is still PENDING.
     */
    public void reschedule(BidRequestEntity.SpaceScene scene, AdLoadParams adLoadParams) {
        // Unlike create, adLoadParams must be non-null here.
        int timeoutMs = AdConfig.getLoadTimeout(scene, adLoadParams.timeout);
        AdLoadRequestController controller = this.controller;
        // Bumping the generation, cancelling and rescheduling happen under the controller's lock,
        // so the new task gets a fresh generation. A non-positive timeout leaves the current timer
        // as is.
        synchronized (controller) {
            if (timeoutMs <= 0 || controller.state.get() != AdLoadRequestController.State.PENDING) {
                return;
            }
            long generation = controller.generation.incrementAndGet();
            controller.timeoutMs = timeoutMs;
            AdLoadRequestController.TimeoutTask timeoutTask = controller.timeoutTask;
            if (timeoutTask != null) {
                timeoutTask.cancel();
            }
            // When no time remains under the new timeout, the controller times out at once instead
            // of scheduling a task.
            if (controller.remainingMillis() > 0L) {
                controller.scheduleTimeout(generation);
                return;
            }
            controller.timeOut();
        }
    }


    /**
     * Completes the controller. When completed in time, the load log is reported and
     * {@code onInTime} runs; when timed out and {@code shouldLog} is set, a timeout log is
     * reported once.
     */
    public void onComplete(boolean shouldLog, Runnable onInTime) {
        // complete() settles the outcome. Only IN_TIME reports the load log and runs onInTime.
        AdLoadRequestController.Completion result = controller.complete();
        if (result == AdLoadRequestController.Completion.IN_TIME) {
            LogDataProxy current = reportHolder;
            if (current != null) {
                long completedElapsed = controller.completedElapsedMillis;
                // A negative completedElapsedMillis means no completion time was recorded, so now
                // minus start is used; both are clamped at 0. For example, start 1000 and now 1450
                // give 450.
                current.cachedDuration = Math.max(0L, completedElapsed < 0L
                        ? Math.max(0L, controller.timeSource.now() - controller.startElapsedMillis)
                        : completedElapsed);
                try {
                    // Report failures are swallowed so onInTime still runs.
                    ErrorLogger.report(
                            current.buildFullLog(),
                            Log.ERROR,
                            1,
                            0,
                            0,
                            current.context);
                } catch (Throwable ignored) {
                }
            }
            if (onInTime != null) {
                try {
                    onInTime.run();
                } catch (Throwable ignored) {
                    // 回调异常不向外抛出
                }
            }
        } else if (result == AdLoadRequestController.Completion.TIMED_OUT && shouldLog) {
            // 只有首个标记成功的线程记录超时日志
            if (controller.state.get() == AdLoadRequestController.State.TIMED_OUT
                    && controller.dispatched.compareAndSet(false, true)) {
                // Reached by at most one caller, because the dispatched flag is flipped only once.
                LogDataProxy current = reportHolder;
                if (current != null) {
                    long completedElapsed = controller.completedElapsedMillis;
                    current.cachedDuration = Math.max(0L, completedElapsed < 0L
                            ? Math.max(0L, controller.timeSource.now() - controller.startElapsedMillis)
                            : completedElapsed);
                    try {
                        JSONObject browserRequestData = current.buildFullLog();
                        try {
                            // errMsg marks this as the timeout log. If the put fails, the log is
                            // still reported without it.
                            browserRequestData.put("errMsg", "加载超时");
                        } catch (Throwable e) {
                            ErrorLogger.logError("LogDataProxy", e);
                        }
                        ErrorLogger.report(browserRequestData, Log.ERROR, 1, 0, 0, current.context);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * "先 complete，再执行" wrapper：complete 未按时完成就不执行 body。
     * body 抛出的异常不会向外抛出。
     */
    public boolean runIfInTime(Runnable body) {
        // Stamps the duration like onComplete but reports no log. Returns true whenever completion
        // was in time, even if body throws.
        AdLoadRequestController.Completion result = controller.complete();
        if (result != AdLoadRequestController.Completion.IN_TIME) {
            return false;
        }
        LogDataProxy current = reportHolder;
        if (current != null) {
            long completedElapsed = controller.completedElapsedMillis;
            current.cachedDuration = Math.max(0L, completedElapsed < 0L
                    ? Math.max(0L, controller.timeSource.now() - controller.startElapsedMillis)
                    : completedElapsed);
        }
        if (body != null) {
            try {
                body.run();
            } catch (Throwable ignored) {
                // body threw after complete=IN_TIME; absorb so the result still stands.
            }
        }
        return true;
    }
}
