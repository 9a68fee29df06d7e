/*
 * Abstract holder of one static method whose body is empty.
 */
package com.valnolix.ads.core.ui;

public abstract class NoOpHelper {
    public static void noOp() {
    }
}
