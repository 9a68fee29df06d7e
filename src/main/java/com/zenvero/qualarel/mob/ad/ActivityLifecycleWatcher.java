/*
 * Forwards the pause, resume and destroy events of one activity to a TemplateAd and ignores events
 * from every other activity. Each handled callback compares the incoming activity by identity with
 * the one held in activityRef. A collected or different activity therefore triggers nothing. On
 * destruction the watcher asks the ad to unregister the activity before it calls
 * onActivityDestroy.
 */
package com.zenvero.qualarel.mob.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class ActivityLifecycleWatcher implements Application.ActivityLifecycleCallbacks {

    public final TemplateAd ad;
    /**
     * Held weakly so the watcher does not keep the activity alive. Once the activity is collected,
     * get() returns null and every callback does nothing.
     */
    public final WeakReference activityRef;

    public ActivityLifecycleWatcher(TemplateAd ad, WeakReference activityRef) {
        this.ad = ad;
        this.activityRef = activityRef;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public final void onActivityDestroyed(Activity activity) {
        Activity temp = (Activity) this.activityRef.get();
        // Identity comparison with ==, so only the exact activity instance passed in at
        // construction matches.
        if (temp != null && temp == activity) {
            ad.unregisterLifecycleCallbacks(activity);
            ad.onActivityDestroy();
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Activity temp = (Activity) this.activityRef.get();
        if (temp != null && temp == activity) {
            ad.onActivityPause();
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        Activity temp = (Activity) this.activityRef.get();
        if (temp != null && temp == activity) {
            ad.onActivityResume();
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public final void onActivityStarted(Activity activity) {}

    @Override
    public final void onActivityStopped(Activity activity) {}
}
