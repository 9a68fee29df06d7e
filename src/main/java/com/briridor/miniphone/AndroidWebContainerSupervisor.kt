/*
 * Schedules at most one recreate, on the main thread, for the MainActivity last attached. attach
 * stores the activity weakly and clears the pending flag; requestRecreate ignores stale, finishing
 * or destroyed activities and repeat requests, then checks the same conditions again when the
 * posted task runs.
 */
package com.briridor.miniphone

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

object AndroidWebContainerSupervisor {
    private val handler = Handler(Looper.getMainLooper())
    private var activityRef = WeakReference<MainActivity?>(null)
    private var recreateScheduled = false

    @JvmStatic
    fun attach(activity: MainActivity) {
        activityRef = WeakReference(activity)
        recreateScheduled = false
    }

    @JvmStatic
    fun requestRecreate(activity: MainActivity) {
        if (activity !== activityRef.get() || recreateScheduled) return
        if (activity.isFinishing || activity.isDestroyed) return
        recreateScheduled = true
        handler.post {
            if (activity === activityRef.get() && !activity.isFinishing && !activity.isDestroyed) {
                activity.recreate()
                return@post
            }
            // The activity went stale before the task ran, so the flag resets and a later request
            // can schedule again.
            recreateScheduled = false
        }
    }
}
