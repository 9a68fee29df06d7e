/*
 * Binds an ad's container and click views to touch and click listeners. For shake-type ads with a
 * shake button, it also watches the accelerometer and gyroscope through the shared
 * GlobalShakeManager. The constructor does all setup in order: default thresholds, per-ad config,
 * sensor registration, the inflated shake view with its posted runnables, then listeners chosen by
 * the ad's click region. onShake tests each sensor event against the thresholds and, once the
 * interval rule passes, unregisters and calls onShakeTriggered. destroy() undoes the setup, and
 * its destroyed flag makes the touch and shake paths return early.
 */
package ads.selfrender;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import qualarel.core.AdLoadParams;

import com.zenvero.qualarel.R;
import com.zenvero.qualarel.entity.AdsTemplate;
import com.zenvero.qualarel.mob.ad.AdDataAccessor;
import com.zenvero.qualarel.mob.ad.GlobalShakeManager;
import com.zenvero.qualarel.mob.ad.ShakeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import logging.DebugLog2;
import logging.ErrorLogger;

import interaction.AdEventListener;
import interaction.ShakeConfig;
import interaction.TouchTracker;

public class ShakeController implements ShakeListener {
  public final AdLoadParams shakeConfig;
  public final TouchTracker gestureState = new TouchTracker();
  public AdDataAccessor adData;
  public View view;
  public View shakeView;
  public ArrayList clickViews;
  public Runnable timeoutRunnable;
  public boolean enabled = true;
  public boolean destroyed = false;
  public Runnable layoutRunnable;
  public Runnable initRunnable;
  public int initialX;
  public int initialY;
  // config params
  public double accelThreshold;
  public double shakeIntervalMs;
  public int gyroThreshold;

  // shake state
  public long lastShakeTime;
  /**
   * angleX/Y/Z hold integrated gyro angles in radians; lastAngles holds the previous event's
   * angles in degrees, and all zeros means there is no base to compare with yet.
   */
  public float angleX = 0f;
  public float angleY = 0f;
  public float angleZ = 0f;
  public final float[] lastAngles = new float[3];
  /**
   * Sensor timestamp, in nanoseconds, of the previous gyro event; 0 means none has been seen since
   * the last reset.
   */
  public long lastGyroTimestamp;

  // shake listener
  public AdEventListener shakeListener;
  /**
   * Set only for click region 1 with a ViewGroup container, and cleared in destroy().
   */
  public boolean consumeTouch;

  public ShakeController(View view, ArrayList cv, AdDataAccessor data, int x, int y,
      AdLoadParams slot, AdEventListener listener) {
    this.view = view;
    this.clickViews = cv;
    this.adData = data;
    this.initialX = x;
    this.initialY = y;
    this.shakeConfig = slot;
    this.shakeListener = listener;

    try {
      // shake init
      if (isVisibleToUser()) {
        resetState();
        try {
          applyConfig(ShakeConfig.from(adData));
        } catch (Throwable t) {
          ErrorLogger.log("SelfRenderView", t);
        }
        registerSensors();
        // shake ui init
        if (view instanceof ViewGroup) {
          Context c = view.getContext();
          LayoutInflater i = LayoutInflater.from(c);
          ViewGroup vc = (ViewGroup) view;
          // Inflated with attachToRoot false, so it is not yet a child of the container.
          // ShakeViewAttacher and ViewScaler are posted after it, and ViewRemover is posted with a
          // 3000 ms delay; destroy() cancels all three.
          shakeView = i.inflate(R.layout.qualarel_feeds_shake_vertical_layout, vc, false);


          initRunnable = new ShakeViewAttacher(this);
          vc.post(initRunnable);

          if (shakeView != null) {
            layoutRunnable = new ViewScaler(this);
            shakeView.post(layoutRunnable);
          }
          timeoutRunnable = new ViewRemover(this);
          vc.postDelayed(timeoutRunnable, (long) 3000);
        }
      }

      // click init
      if (clickViews != null && (adData == null || adData.getClickRegion() != 1)) {
        Iterator i = clickViews.iterator();
        while (true) {
          if (!i.hasNext()) {
            try {
              if (clickViews != null && !clickViews.isEmpty()) {
                View v = (View) clickViews.get(0);
                if (v != null) {
                  v.setOnTouchListener(new SelfRenderTouchListener(this));
                }
              }
            } catch (Throwable t) {
              ErrorLogger.log("SelfRenderView", t);
            }
            break;
          }
          Object item = i.next();
          View v = (View) item;
          if (v != null) {
            v.setOnClickListener(new ViewTask(this));
          }
        }
      }

      // view init
      if (view != null) {
        // Region 1 makes the whole container the touch target through ClickTouchListener, but only
        // when it is a ViewGroup; any other region gets a HoverTouchListener on the container.
        if (adData != null && adData.getClickRegion() == 1) {
          if (view instanceof ViewGroup) {
            consumeTouch = true;
            ViewGroup vc = (ViewGroup) view;
            vc.setOnTouchListener(new ClickTouchListener(this));
          }
        } else {
          view.setOnTouchListener(new HoverTouchListener(this));
        }
      }
    } catch (Throwable t) {
      ErrorLogger.log("SelfRenderView", t);
    }
  }

  @Override
  public final boolean isShakeEnabled() {
    return enabled && !destroyed && shakeView != null;
  }

  @Override
  public final boolean isVisibleToUser() {
    try {
      // True only for shake-type creatives whose slot enables the shake button; any exception
      // counts as false.
      return adData != null && shakeConfig != null && adData.getSettingCrType()
          == AdsTemplate.ShakeType.SHAKE.getValue() && shakeConfig.isShakeButton;
    } catch (Throwable t) {
      ErrorLogger.log("SelfRenderView", t);
    }
    return false;
  }

  public final void destroy() {
    try {
      // Marked first so that onShake and the touch listeners stop at once. Sensors are
      // unregistered while view is still set, because unregistering needs its context.
      destroyed = true;
      unregisterSensors();

      // Clear pending runnables
      if (view != null) {
        if (timeoutRunnable != null) {
          view.removeCallbacks(timeoutRunnable);
          timeoutRunnable = null;
        }
        if (initRunnable != null) {
          view.removeCallbacks(initRunnable);
          initRunnable = null;
        }
        if (layoutRunnable != null && shakeView != null) {
          shakeView.removeCallbacks(layoutRunnable);
          layoutRunnable = null;
        }
      }

      // Remove view
      if (shakeView != null && shakeView.getParent() != null) {
        if (view instanceof ViewGroup) {
          ViewGroup vc = (ViewGroup) view;
          vc.removeView(shakeView);
          shakeView = null;
        }
      }

      // Clear references
      consumeTouch = false;
      view = null;
      clickViews = null;
      adData = null;
      shakeListener = null;
    } catch (Throwable t) {
      ErrorLogger.log("SelfRenderView", t);
    }
  }

  public final void registerSensors() {
    if (destroyed || !isVisibleToUser() || view == null) {
      return;
    }
    try {
      // Any earlier registration is removed before adding, and the baseline is cleared so that old
      // angles and times cannot trigger a shake.
      unregisterSensors();
      // Reset state when re-registering sensors
      Arrays.fill(lastAngles, 0f);
      lastShakeTime = 0;
      Context c = view.getContext();
      if (c != null) {
        GlobalShakeManager m;
        // The shared manager is created lazily under the class lock from this view's context, so
        // every controller gets the same instance.
        synchronized (GlobalShakeManager.class) {
          if (GlobalShakeManager.instance == null) {
            GlobalShakeManager.instance = new GlobalShakeManager(c);
          }
          m = GlobalShakeManager.instance;
        }
        if (m != null) {
          m.addListener(this);
        }
      }
    } catch (Throwable t) {
      ErrorLogger.log("SelfRenderView", t);
      DebugLog2.error("QUALAREL", "Error registering sensor", t);
    }
  }

  public final void resetState() {
    try {
      // Reset configs to defaults
      this.accelThreshold = 30.0;
      this.shakeIntervalMs = 1000.0;
      this.gyroThreshold = 60;
      try {
        lastShakeTime = 0;
        Arrays.fill(lastAngles, 0f);
        lastGyroTimestamp = 0L;
        angleX = angleY = angleZ = 0f;
      } catch (Throwable t) {
        ErrorLogger.log("SelfRenderView", t);
      }
    } catch (Throwable t) {
      ErrorLogger.log("SelfRenderView", t);
    }
  }

  public final void unregisterSensors() {
    try {
      if (view != null) {
        Context c = view.getContext();
        if (c != null) {
          GlobalShakeManager m;
          synchronized (GlobalShakeManager.class) {
            if (GlobalShakeManager.instance == null) {
              GlobalShakeManager.instance = new GlobalShakeManager(c);
            }
            m = GlobalShakeManager.instance;
          }
          if (m != null) {
            m.removeListener(this);
          }
        }
      }
    } catch (Throwable t) {
      ErrorLogger.log("SelfRenderView", t);
    }
  }

  @Override
  public final View getShakeVisibilityView() {
    return view;
  }

  @Override
  public final void onShake(SensorEvent event) {
    if (destroyed || !enabled || shakeView == null || event.sensor == null) {
      return;
    }
    try {
      int type = event.sensor.getType();

      final double aThresh = accelThreshold;
      final int gThresh = gyroThreshold;

      if (type == Sensor.TYPE_ACCELEROMETER) {
        float[] values = event.values;
        if (values == null || values.length < 3) {
          return;
        }
        float x = values[0];
        float y = values[1];
        float z = values[2];
        // A shake needs two over-threshold readings more than shakeIntervalMs apart, and the first
        // one only records the time. With the 1000 ms default, readings at 10,000 and 10,500 do
        // nothing and one at 11,200 triggers; the ignored reading does not move lastShakeTime.
        if (Math.abs(x) > aThresh || Math.abs(y) > aThresh || Math.abs(z) > aThresh) {
          long now = System.currentTimeMillis();
          if (lastShakeTime == 0) {
            lastShakeTime = now;
          } else if (now - lastShakeTime > shakeIntervalMs) {
            lastShakeTime = now;
            unregisterSensors();
            if (shakeListener != null) {
              shakeListener.onShakeTriggered();
            }
          }
        }
      } else if (type == Sensor.TYPE_GYROSCOPE) {
        float[] values = event.values;
        if (values == null || values.length < 3) {
          return;
        }
        // The first gyro event after a reset only records its timestamp. Later events integrate
        // angular speed over dt: 2 rad/s over 20,000,000 ns (0.02 s) adds 0.04 rad, about 2.3
        // degrees.
        if (0L != lastGyroTimestamp) {
          float dt = (event.timestamp - lastGyroTimestamp) * 1.0E-9f;
          angleX += values[0] * dt;
          angleY += values[1] * dt;
          angleZ += values[2] * dt;
          float dx = (float) Math.toDegrees(angleX);
          float dy = (float) Math.toDegrees(angleY);
          float dz = (float) Math.toDegrees(angleZ);
          float lx = lastAngles[0];
          float ly = lastAngles[1];
          float lz = lastAngles[2];
          // Angles are compared with the previous event's angles, not with the start, so the
          // change between two consecutive events must exceed gyroThreshold degrees. While
          // lastAngles is all zero, the check is skipped.
          if (lx != 0f || ly != 0f || lz != 0f) {
            float t = gThresh;
            if (Math.abs(dx - lx) > t || Math.abs(dy - ly) > t || Math.abs(dz - lz) > t) {
              long now = System.currentTimeMillis();
              if (lastShakeTime == 0) {
                lastShakeTime = now;
              } else if (now - lastShakeTime > shakeIntervalMs) {
                lastShakeTime = now;
                unregisterSensors();
                if (shakeListener != null) {
                  shakeListener.onShakeTriggered();
                }
              }
            }
          }
          lastAngles[0] = dx;
          lastAngles[1] = dy;
          lastAngles[2] = dz;
        }
        // This is stored for gyro events only, so the next gyro dt spans from the previous
        // gyro event.
        lastGyroTimestamp = event.timestamp;
      }
    } catch (Throwable t) {
      ErrorLogger.log("SelfRenderView", t);
    }
  }

  /**
   * Overrides the defaults from resetState; a null cfg is caught and logged, which leaves the
   * current values in place.
   */
  public final void applyConfig(ShakeConfig cfg) {
    try {
      accelThreshold = cfg.accelThreshold;
      shakeIntervalMs = cfg.shakeInterval;
      gyroThreshold = cfg.gyroThreshold;
    } catch (Throwable t) {
      ErrorLogger.log("SelfRenderView", t);
    }
  }

}
