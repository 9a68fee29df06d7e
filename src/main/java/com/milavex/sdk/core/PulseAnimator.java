/*
 * Makes a view pulse using two cached animator sets: one grows it to 1.05 scale while fading to
 * 0.9 alpha, the other returns it to 1.0. Both caches are static, keyed by the view's hash code
 * and hold the sets through weak references, so a set may be rebuilt after collection. pulse links
 * the two sets through listeners and starts the grow set. resetView cancels and forgets both sets
 * and restores the view and its parent's clipping.
 */
package com.milavex.sdk.core;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.lang.ref.WeakReference;

/**
 * 提供View的放大缩小动画
 *
 */
public abstract class PulseAnimator {

    private static final SparseArray scaleInCache = new SparseArray();
    private static final SparseArray scaleOutCache = new SparseArray();

    public static void pulse(View view) {
        AnimatorSet scaleInAnim;
        AnimatorSet scaleOutAnim;
        if (view == null) {
            return;
        }
        // resetView reverses these two parent settings.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.setClipChildren(true);
            parent.setClipToPadding(false);
        }
        int viewHashCode = view.hashCode();//以view作为Key
        SparseArray sparseArray = scaleInCache;
        // A missing entry and a cleared weak reference both leave scaleInAnim null, which triggers
        // rebuilding the set below.
        WeakReference ref = (WeakReference) sparseArray.get(viewHashCode);

        if (ref != null) {//获取放大动画
            scaleInAnim = (AnimatorSet) ref.get();//动画的集合
        } else {
            scaleInAnim = null;
        }
        if (scaleInAnim == null) {
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, 1.05f);//，设置放大倍数
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 1.05f);
            ObjectAnimator alphaInAnim = ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f, 0.9f);

            scaleInAnim = new AnimatorSet();
            scaleInAnim.playTogether(scaleXAnim, scaleYAnim, alphaInAnim);//可以同时执行
            // The shrink set below uses the same duration and interpolator, so both halves match.
            scaleInAnim.setDuration(700);//700毫秒
            scaleInAnim.setInterpolator(new AccelerateDecelerateInterpolator());//先加速再减速
            // The weak reference alone does not keep the set alive; once it is cleared, a later
            // pulse builds a new one.
            sparseArray.put(viewHashCode, new WeakReference(scaleInAnim));//弱引用的动画
        }
        //缩小动画
        SparseArray sparseArray2 = scaleOutCache;
        WeakReference rfc2 = (WeakReference) sparseArray2.get(viewHashCode);

        if (rfc2 != null) {
            scaleOutAnim = (AnimatorSet) rfc2.get();
        } else {
            scaleOutAnim = null;
        }
        if (scaleOutAnim == null) {
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.05f, 1.0f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.05f, 1.0f);
            ObjectAnimator alphaOutAnim = ObjectAnimator.ofFloat(view, View.ALPHA, 0.9f, 1.0f);

            scaleOutAnim = new AnimatorSet();
            scaleOutAnim.playTogether(scaleXAnim, scaleYAnim, alphaOutAnim);//可以同时执行
            scaleOutAnim.setDuration(700);
            scaleOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            sparseArray2.put(viewHashCode, new WeakReference(scaleOutAnim));
        }
        // Cached animators still hold the listeners of an earlier pulse.
        scaleInAnim.removeAllListeners();
        scaleOutAnim.removeAllListeners();
        // Each set's listener is built around the other set, linking grow and shrink; only the
        // grow set is started here.
        scaleInAnim.addListener(new ScaleOutStarter(scaleOutAnim));
        scaleOutAnim.addListener(new AnimatorStarter(scaleInAnim));
        scaleInAnim.start();
    }

    public static void resetView(View view) {
        if (view != null) {
            int viewHashCode = view.hashCode();
            SparseArray sparseArray = scaleInCache;
            WeakReference ref = (WeakReference) sparseArray.get(viewHashCode);

            if (ref != null) {
                AnimatorSet scaleInAnim = (AnimatorSet) ref.get();
                if (scaleInAnim != null) {
                    // Both sets are cancelled and their listeners and cache entries removed, so
                    // the next pulse starts from new sets.
                    scaleInAnim.cancel();
                    scaleInAnim.removeAllListeners();
                }
                sparseArray.remove(viewHashCode);
            }
            //缩小动画
            SparseArray sparseArray2 = scaleOutCache;
            WeakReference rfc2 = (WeakReference) sparseArray2.get(viewHashCode);

            if (rfc2 != null) {
                AnimatorSet scaleOutAnim = (AnimatorSet) rfc2.get();
                if (scaleOutAnim != null) {
                    scaleOutAnim.cancel();
                    scaleOutAnim.removeAllListeners();
                }
                sparseArray2.remove(viewHashCode);
            }

            // Scale and alpha are forced back to 1.0 because a cancelled set can leave the view
            // mid-pulse, for example at 1.03 scale.
            view.clearAnimation();
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
            view.setAlpha(1.0f);
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.setClipChildren(false);
                parent.setClipToPadding(true);
            }
        }
    }
}
