package com.valnolix.ads.core.utils;

/**
 * Mutable float holder whose floor min is fixed at construction; value, lastValue and dirty start
 * at zero and false.
 */
public final class ClampedValue {
    public final float min;
    public float value;
    public float lastValue;
    public boolean dirty;

    public ClampedValue(float step) {
        // Negative steps clamp to 0, for example -3f gives 0f.
        this.min = Math.max(0f, step);
    }
}
