/*
 * Asks Google Play for review info and, on success, launches the in-app review flow on the current
 * activity. The call resolves once the launch task succeeds and rejects with a different code for
 * each failed stage, so the web side can tell unavailability apart from a failed launch.
 */
package com.briridor.miniphone

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.play.core.review.ReviewManagerFactory

/** Google Play 应用内评分桥接。 */
@CapacitorPlugin(name = "AppReview")
class AppReviewPlugin : Plugin() {
    @PluginMethod
    fun requestReview(call: PluginCall) {
        val manager = ReviewManagerFactory.create(context)
        manager.requestReviewFlow()
            .addOnSuccessListener { reviewInfo ->
                manager.launchReviewFlow(activity, reviewInfo)
                    .addOnSuccessListener { call.resolve() }
                    .addOnFailureListener { error ->
                        call.reject("play_review_launch_failed", error)
                    }
            }
            .addOnFailureListener { error ->
                call.reject("play_review_unavailable", error)
            }
    }
}
