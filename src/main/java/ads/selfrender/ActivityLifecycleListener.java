/*
 * Relays the application's activity lifecycle callbacks to one SelfRenderAd, acting only when the
 * callback's activity is the same object as the ad's activity field and ignoring every other
 * activity. Pause and resume are forwarded as they come. Destroy first calls the ad's
 * unregisterLifecycleCallbacks and then its onActivityDestroy, so the listener is detached before
 * the ad runs its destroy handling. The create, start, stop and save-state callbacks are left
 * empty.
 */
package ads.selfrender;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zenvero.qualarel.mob.ad.self.SelfRenderAd;

/**
 * Activity生命周期监听器，处理宿主Activity的各生命周期回调。
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /** 关联的自渲染广告对象 */
    public final SelfRenderAd renderAd;

    /**
     * 构造方法，绑定自渲染广告对象。
     *
     * @param ad 自渲染广告对象
     */
    public ActivityLifecycleListener(SelfRenderAd ad) {
        // The listener keeps a reference to the ad, not a copy, so a later change to the ad's
        // activity field changes which activity it matches.
        this.renderAd = ad;
    }

    /** Activity创建回调，暂不处理。 */
    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    /**
     * Activity销毁回调，若为自渲染广告宿主，注销生命周期回调并执行Activity销毁处理。
     *
     * @param activity 被销毁的Activity
     */
    @Override
    public final void onActivityDestroyed(Activity activity) {
        if (renderAd.activity == activity) {
            renderAd.unregisterLifecycleCallbacks(activity);
            renderAd.onActivityDestroy();
        }
    }

    /**
     * Activity暂停回调，若为自渲染广告宿主，执行Activity暂停处理。
     *
     * @param activity 暂停的Activity
     */
    @Override
    public final void onActivityPaused(Activity activity) {
        if (renderAd.activity == activity) {
            renderAd.onActivityPause();
        }
    }

    /**
     * Activity恢复回调，若为自渲染广告宿主，执行Activity恢复处理。
     *
     * @param activity 恢复的Activity
     */
    @Override
    public final void onActivityResumed(Activity activity) {
        if (renderAd.activity == activity) {
            renderAd.onActivityResume();
        }
    }

    /** Activity保存实例状态回调，暂不处理。 */
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    /** Activity启动回调，暂不处理。 */
    @Override
    public final void onActivityStarted(Activity activity) {
    }

    /** Activity停止回调，暂不处理。 */
    @Override
    public final void onActivityStopped(Activity activity) {
    }
}
