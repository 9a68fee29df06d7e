package com.valnolix.ads.core.utils;

/**
 * Per-run spin measurement state: only initialAngle, the target passed in by SpinController, is
 * fixed, and every other field starts at zero.
 */
public final class SpinState {
    public final double initialAngle;
    public double lastAngle;
    public double velocity;
    public double acceleration;
    public long lastMillis;
    public long startMillis;

    public SpinState(double target) {
        this.initialAngle = target;
    }
}
