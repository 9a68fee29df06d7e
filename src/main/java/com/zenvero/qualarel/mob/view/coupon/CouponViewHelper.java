/*
 * Null-tolerant helpers for coupon card views: reading and setting ConstraintLayout params, moving
 * a view to a new parent, and running an action at once or after a post. Each helper catches
 * Throwable and logs through ErrorLogger instead of throwing.
 */
package com.zenvero.qualarel.mob.view.coupon;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import logging.ErrorLogger;

/**
 * 券卡片视图小工具集合。
 */
public abstract class CouponViewHelper {

    /** 安全获取 ConstraintLayout.LayoutParams，失败时返回 null 而非抛异常 */
    public static ConstraintLayout.LayoutParams getConstraintParams(View child){
        if (child == null){
            return null;
        }
        try{
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Params of any other type also give null, so callers must null-check before editing
            // constraints or margins.
            if (lp instanceof ConstraintLayout.LayoutParams){
                return (ConstraintLayout.LayoutParams) lp;
            }
        }catch (Throwable t){
            ErrorLogger.log("CouponViewHelper.getConstraintParams", t);
        }
        return null;
    }

    /** 将一个 View 从旧父容器移动到新父容器，失败不抛异常 */
    public static void reparentTo(View child, ViewGroup newParent){
        if (child == null){
            return;
        }
        try{
            ViewGroup oldParent = (ViewGroup) child.getParent();
            // addView rejects a child that still has a parent, so the child is removed from its
            // old parent first. When the child already sits in newParent nothing happens, so
            // repeated calls do not re-add it or change its position.
            if (oldParent != newParent){
                if (oldParent != null){
                    oldParent.removeView(child);
                }
                newParent.addView(child);
            }
        }catch (Throwable t){
            ErrorLogger.log("CouponViewHelper.reparentTo", t);
        }
    }

    /**
     * 等容器拿到真实尺寸后再执行 runnable，避免使用 0 宽度。
     * 如果已有尺寸则立即执行，失败不抛异常。
     */
    public static void postWhenWidthReady(View view, Runnable action){
        if (view == null || action == null){
            return;
        }
        try{
            // A positive width runs the action at once on the calling thread. Otherwise the action
            // is posted to the view's queue and wrapped in runSafely, so its exceptions are
            // logged. The posted run does not check the width again.
            if (view.getWidth() > 0){
                action.run();
            } else {
                view.post(() -> runSafely(action));
            }
        }catch (Throwable t){
            ErrorLogger.log("CouponViewHelper.postWhenWidthReady", t);
        }
    }

    /** 安全执行 runnable，捕获异常 */
    public static void runSafely(Runnable action){
        if (action == null){
            return;
        }
        try{
            action.run();
        }catch (Throwable t){
            ErrorLogger.log("CouponViewHelper.postWhenWidthReady", t);
        }
    }

    /** 安全设置 ConstraintLayout.LayoutParams，失败本地日志不抛异常 */
    public static boolean applyConstraintParams(View target, ConstraintLayout.LayoutParams params){
        if (target == null){
            return false;
        }
        try{
            // A null params makes setLayoutParams throw, which is logged and reported as false.
            // true only means the call returned.
            target.setLayoutParams(params);
            return true;
        }catch (Throwable t){
            ErrorLogger.log("CouponViewHelper.applyConstraintParams", t);
            return false;
        }
    }
}
