/*
 * Formats the countdown label: 5 remaining seconds gives "5s跳过", and zero or less gives just "跳过";
 * the int constructor ignores its argument.
 */
package com.valnolix.ads.core.ui.widget;

public final class SkipTextFormatter implements CountdownView.TextFormatter {

    public SkipTextFormatter() {
    }

    public SkipTextFormatter(int unused) {
        this();
    }

    @Override
    public final String format(int remainingSeconds, int totalSeconds) {
        return remainingSeconds <= 0 ? "跳过" : remainingSeconds + "s跳过";
    }
}
