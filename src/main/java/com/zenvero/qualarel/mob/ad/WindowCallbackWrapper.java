/*
 * Sits in front of a window's original Window.Callback and forwards window events to it while the
 * TemplateAd is not destroyed. Each forward goes through safeCall, safeRun or an inline try, so an
 * exception from the wrapped callback is logged instead of reaching the window. A destroyed ad
 * turns every event into a no-op that returns false or null, and a null wrapped callback does the
 * same. The only change in behavior is in dispatchKeyEvent, which consumes a released back key
 * while the ad is showing.
 */
package com.zenvero.qualarel.mob.ad;

import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;
import java.util.concurrent.Callable;

import util.DebugLog2;
import util.ErrorLogger;

public class WindowCallbackWrapper implements Window.Callback {
    public final TemplateAd ad;
    /**
     * The callback this wrapper forwards to. It may be null, and every method checks for that
     * before calling it.
     */
    public final Window.Callback callback;

    public WindowCallbackWrapper(TemplateAd ad, Window.Callback callback) {
        this.ad = ad;
        this.callback = callback;
    }

    /**
     * Returns true only when the ad is live and the callable yields Boolean.TRUE. A destroyed ad,
     * a null result or an exception all give false, which reports the event as not consumed.
     */
    public final boolean safeCall(Callable callable) {
        try {
            if (this.ad.isDestroyed) {
                return false;
            } else {
                Boolean wasCalled = (Boolean) callable.call();
                return Boolean.TRUE.equals(wasCalled);
            }
        } catch (Throwable throwable) {
            ErrorLogger.log("TemplateAd", throwable);
            return false;
        }
    }

    /**
     * The void counterpart of safeCall: nothing runs once the ad is destroyed or when runnable is
     * null.
     */
    public final void safeRun(Runnable runnable) {
        try {
            if (!this.ad.isDestroyed && runnable != null) {
                runnable.run();
            }
        } catch (Throwable throwable) {
            ErrorLogger.log("TemplateAd", throwable);
        }

    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // After the ad is destroyed, this and the other dispatch methods return false without
        // reaching the wrapped callback.
        return this.safeCall(() -> this.callback != null && this.callback.dispatchGenericMotionEvent(ev));
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        return this.safeCall(() -> {
            int currentKeyCode = event.getKeyCode();
            // Action 1 is KeyEvent.ACTION_UP. Only the release of back is swallowed while the ad
            // shows, and true reports it as consumed. The press (action 0) is still forwarded to
            // the wrapped callback.
            if (KeyEvent.KEYCODE_BACK == currentKeyCode && event.getAction() == 1 && this.ad.isShowing) {
                DebugLog2.debug("ad is show, ignore backPressed");
                return Boolean.TRUE;
            } else {
                // Every other key, and back while no ad is showing, goes to the wrapped callback
                // unchanged.
                return this.callback != null && this.callback.dispatchKeyEvent(event);
            }
        });
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.safeCall(() -> this.callback != null && this.callback.dispatchKeyShortcutEvent(event));
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.safeCall(() -> this.callback != null && this.callback.dispatchPopulateAccessibilityEvent(event));
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        return this.safeCall(() -> this.callback != null && this.callback.dispatchTouchEvent(ev));
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent ev) {
        return this.safeCall(() -> this.callback != null && this.callback.dispatchTrackballEvent(ev));
    }

    @Override
    public final void onActionModeFinished(ActionMode mode) {
        this.safeRun(() -> {
            if (this.callback != null) {
                this.callback.onActionModeFinished(mode);
            }

        });
    }

    @Override
    public final void onActionModeStarted(ActionMode mode) {
        this.safeRun(() -> {
            if (this.callback != null) {
                this.callback.onActionModeStarted(mode);
            }

        });
    }

    @Override
    public final void onAttachedToWindow() {
        this.safeRun(() -> {
            if (this.callback != null) {
                this.callback.onAttachedToWindow();
            }

        });
    }

    @Override
    public final void onContentChanged() {
        this.safeRun(() -> {
            if (this.callback != null) {
                this.callback.onContentChanged();
            }

        });
    }

    @Override
    public final boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Panel and menu callbacks follow the same pattern. False from onCreatePanelMenu or
        // onPreparePanel means the panel is not displayed.
        return this.safeCall(() -> this.callback != null && this.callback.onCreatePanelMenu(featureId, menu));
    }

    /**
     * Returns a View rather than a boolean, so it cannot use safeCall. Null is returned when the
     * ad is destroyed, the callback is absent or it throws.
     */
    @Override
    public final View onCreatePanelView(int featureId) {
        try {
            return !this.ad.isDestroyed && this.callback != null ? this.callback.onCreatePanelView(featureId) : null;
        } catch (Throwable throwable) {
            ErrorLogger.log("TemplateAd", throwable);
            return null;
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        this.safeRun(() -> {
            if (this.callback != null) {
                this.callback.onDetachedFromWindow();
            }

        });
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        return this.safeCall(() -> this.callback != null && this.callback.onMenuItemSelected(featureId, item));
    }

    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        return this.safeCall(() -> this.callback != null && this.callback.onMenuOpened(featureId, menu));
    }

    @Override
    public final void onPanelClosed(int featureId, Menu menu) {
        this.safeRun(() -> {
            if (this.callback != null) {
                this.callback.onPanelClosed(featureId, menu);
            }

        });
    }

    @Override
    public final void onPointerCaptureChanged(boolean hasCapture) {
        this.safeRun(() -> {
            // onPointerCaptureChanged exists on Window.Callback only from API 26, hence the
            // version check.
            if (Build.VERSION.SDK_INT >= 26 && this.callback != null) {
                this.callback.onPointerCaptureChanged(hasCapture);
            }

        });
    }

    @Override
    public final boolean onPreparePanel(int featureId, View v, Menu menu) {
        return this.safeCall(() -> this.callback != null && this.callback.onPreparePanel(featureId, v, menu));
    }

    @Override
    public final void onProvideKeyboardShortcuts(List data, Menu menu, int deviceId) {
        this.safeRun(() -> {
            if (this.callback != null) {
                this.callback.onProvideKeyboardShortcuts(data, menu, deviceId);
            }

        });
    }

    @Override
    public final boolean onSearchRequested() {
        return this.safeCall(() -> this.callback != null && this.callback.onSearchRequested());
    }

    @Override
    public final void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        this.safeRun(() -> {
            if (this.callback != null) {
                this.callback.onWindowAttributesChanged(attrs);
            }

        });
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        this.safeRun(() -> {
            if (this.callback != null) {
                this.callback.onWindowFocusChanged(hasFocus);
            }

        });
    }

    /**
     * Returns an ActionMode, so it is guarded inline like onCreatePanelView, with null on a
     * destroyed ad, a missing callback or an exception.
     */
    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        try {
            return !this.ad.isDestroyed && this.callback != null ? this.callback.onWindowStartingActionMode(callback) : null;
        } catch (Throwable throwable) {
            ErrorLogger.log("TemplateAd", throwable);
            return null;
        }
    }

    @Override
    public final boolean onSearchRequested(SearchEvent searchEvent) {
        return this.safeCall(() -> this.callback != null && this.callback.onSearchRequested(searchEvent));
    }

    /**
     * The overload that takes the action-mode type is guarded the same way and passes type through
     * unchanged.
     */
    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        try {
            return !this.ad.isDestroyed && this.callback != null ? this.callback.onWindowStartingActionMode(callback, type) : null;
        } catch (Throwable throwable) {
            ErrorLogger.log("TemplateAd", throwable);
            return null;
        }
    }
}
