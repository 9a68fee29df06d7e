/*
 * Tracks one ad request's load deadline so that either the completion path or a timeout settles
 * it, and at most one of them wins. start stamps the start time from the elapsed-realtime clock
 * and schedules a timeout task on a shared daemon executor for the time remaining. That task
 * carries a generation number and calls timeOut only if the number still matches. complete and
 * timeOut race through a compareAndSet on state from PENDING; the winner cancels the pending task
 * and runs the complete callback at most once, and only timeOut runs the timeout callback.
 * complete and checkTimedOut also settle a late request as timed out when called after the
 * deadline, even before the task fires.
 */
package com.zenvero.qualarel.mob.ad;

import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks the load timeout of a single ad request.
 *
 * - only one terminal transition (COMPLETED or TIMED_OUT) can win;
 * - the delayed timeout task is generation-guarded, so a task from another generation does nothing.
 */
public final class AdLoadRequestController {

    /**
     * Every elapsed-time calculation subtracts startElapsedMillis from this clock, so the start
     * value must come from the same clock.
     */
    public interface TimeSource {
        long elapsedMillis();
    }

    public interface Cancellable {
        void cancel();
    }

    /**
     * The returned handle is stored in pendingTimeout so that whichever terminal path wins can
     * cancel it.
     */
    public interface Scheduler {
        Cancellable schedule(Runnable task, long delayMillis);
    }

    public enum State { PENDING, COMPLETED, TIMED_OUT }

    /**
     * Result of complete: IN_TIME when that call settled the request, TIMED_OUT when the timeout
     * won now or earlier, and ALREADY_COMPLETED when an earlier completion won.
     */
    public enum Completion { IN_TIME, TIMED_OUT, ALREADY_COMPLETED }

    /**
     * One daemon thread is shared by every controller, so timeout tasks run one after another, and
     * a slow timeout callback delays the others.
     */
    public static final ScheduledExecutorService TIMEOUT_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "qualarel-ad-timeout");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * A negative delay is clamped to 0 so an overdue request times out at once; cancel(false) does
     * not interrupt a task that is already running, which is why the task re-checks generation and
     * state itself.
     */
    public static final Scheduler SCHEDULER = (task, delayMillis) -> {
        ScheduledFuture<?> future = TIMEOUT_EXECUTOR.schedule(
                task, Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    };

    public final AtomicReference<State> state = new AtomicReference<>(State.PENDING);
    /**
     * Each terminal path takes this with getAndSet(null), so a stored callback is handed to at
     * most one path.
     */
    public final AtomicReference<Runnable> completeCallback = new AtomicReference<>();
    /**
     * Second guard next to the getAndSet, which keeps the complete callback from running twice.
     */
    public final AtomicBoolean completeCallbackFired = new AtomicBoolean(false);

    public final TimeSource timeSource;
    public final Scheduler scheduler;
    /**
     * Kept atomic so timeOut can take it once and complete can clear it, which means it never runs
     * after an in-time completion.
     */
    public final AtomicReference<Runnable> timeoutCallback;
    public final AtomicBoolean dispatched = new AtomicBoolean(false);
    public final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Raised by start before scheduling; a scheduled task whose captured value no longer matches
     * does nothing.
     */
    public final AtomicLong generation = new AtomicLong(0L);
    public final long startElapsedMillis;
    /**
     * Always at least 1 (see constructor); volatile so remainingMillis on the executor thread sees
     * the latest value.
     */
    public volatile int timeoutMillis;
    public volatile Cancellable pendingTimeout;
    /**
     * Stays -1 until the request settles, then holds the milliseconds from start to settling,
     * never negative.
     */
    public volatile long elapsedAtCompletion = -1L;

    public AdLoadRequestController(long startElapsedMillis, int timeoutMillis,
                                   TimeSource timeSource, Scheduler scheduler,
                                   Runnable timeoutCallback) {
        this.startElapsedMillis = startElapsedMillis;
        // A timeout of 0 or -5 becomes 1, so a complete() with 0 ms elapsed still counts as in
        // time (0 >= 1 is false).
        this.timeoutMillis = Math.max(1, timeoutMillis);
        this.timeSource = timeSource;
        this.scheduler = scheduler;
        this.timeoutCallback = new AtomicReference<>(timeoutCallback);
    }

    public static AdLoadRequestController start(int timeoutMillis, Runnable timeoutCallback) {
        TimeSource timeSource = SystemClock::elapsedRealtime;
        AdLoadRequestController controller = new AdLoadRequestController(
                timeSource.elapsedMillis(), timeoutMillis, timeSource, SCHEDULER, timeoutCallback);
        synchronized (controller) {
            if (controller.started.compareAndSet(false, true)) {
                controller.scheduleTimeout(controller.generation.incrementAndGet());
                // With a zero delay the task can run on the executor before pendingTimeout is
                // assigned, so timeOut may have found no handle to cancel; this cancels the handle
                // once it exists.
                if (controller.state.get() != State.PENDING) {
                    Cancellable pending = controller.pendingTimeout;
                    if (pending != null) {
                        pending.cancel();
                    }
                }
                return controller;
            }
        }
        return controller;
    }

    public final void timeOut() {
        if (!state.compareAndSet(State.PENDING, State.TIMED_OUT)) {
            return;
        }
        // Clamped at 0 in case the clock reads earlier than the start stamp.
        elapsedAtCompletion = Math.max(0L, timeSource.elapsedMillis() - startElapsedMillis);
        Cancellable scheduledTimeout = pendingTimeout;
        if (scheduledTimeout != null) {
            scheduledTimeout.cancel();
        }
        // The complete callback runs before the timeout callback; each one's exceptions are
        // swallowed so one throwing callback cannot stop the other.
        Runnable completeTask = completeCallback.getAndSet(null);
        if (completeTask != null && completeCallbackFired.compareAndSet(false, true)) {
            try {
                completeTask.run();
            } catch (Throwable ignored) {
            }
        }
        Runnable task = timeoutCallback.getAndSet(null);
        if (task != null) {
            try {
                task.run();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The delay is measured when this is called: with a 3000 ms timeout and 1200 ms elapsed, the
     * task fires 1800 ms later.
     */
    public final void scheduleTimeout(long expectedGeneration) {
        Cancellable task = scheduler.schedule(() -> {
            if (generation.get() == expectedGeneration) {
                timeOut();
            }
        }, remainingMillis());
        pendingTimeout = task;
        // The request may have settled, or the generation moved on, while scheduling ran, and the
        // winner then saw only the older handle, so the new task is cancelled here.
        if (state.get() != State.PENDING || generation.get() != expectedGeneration) {
            task.cancel();
        }
    }

    /**
     * Polling path that settles a request whose deadline has passed even if the executor is late;
     * it returns true for any earlier timeout as well.
     */
    public final boolean checkTimedOut() {
        if (state.get() == State.PENDING && remainingMillis() <= 0L) {
            timeOut();
        }
        return state.get() == State.TIMED_OUT;
    }

    /**
     * Start 10000, now 12500, timeout 5000 gives 2500; a clock reading before the start counts as
     * 0 elapsed, and the result never goes below 0.
     */
    public final long remainingMillis() {
        long elapsed = Math.max(0L, timeSource.elapsedMillis() - startElapsedMillis);
        return Math.max(0L, timeoutMillis - elapsed);
    }

    /**
     * Settles a pending request as COMPLETED if it is still within its timeout.
     * If the timeout has already elapsed, the request is settled as timed out instead.
     */
    public final Completion complete() {
        if (state.get() == State.TIMED_OUT) {
            return Completion.TIMED_OUT;
        }
        if (state.get() == State.COMPLETED) {
            return Completion.ALREADY_COMPLETED;
        }
        long elapsed = Math.max(0L, timeSource.elapsedMillis() - startElapsedMillis);
        // Reaching the deadline exactly counts as late: with a 2000 ms timeout, 2000 ms elapsed
        // times out.
        if (elapsed >= timeoutMillis) {
            timeOut();
            // timeOut can lose to a concurrent completion, in which case this reports
            // ALREADY_COMPLETED.
            return state.get() == State.TIMED_OUT ? Completion.TIMED_OUT : Completion.ALREADY_COMPLETED;
        }
        if (state.compareAndSet(State.PENDING, State.COMPLETED)) {
            elapsedAtCompletion = elapsed;
            // A timeout task that is already running finds the state no longer PENDING and does
            // nothing. The timeout callback is cleared, and the complete callback is taken and run
            // once.
            Cancellable scheduledTimeout = pendingTimeout;
            if (scheduledTimeout != null) {
                scheduledTimeout.cancel();
            }
            timeoutCallback.set(null);
            Runnable completeTask = completeCallback.getAndSet(null);
            if (completeTask != null && completeCallbackFired.compareAndSet(false, true)) {
                try {
                    completeTask.run();
                } catch (Throwable ignored) {
                }
            }
            return Completion.IN_TIME;
        }
        // Another thread settled the request between the checks above and the compareAndSet.
        return state.get() == State.TIMED_OUT ? Completion.TIMED_OUT : Completion.ALREADY_COMPLETED;
    }
}
