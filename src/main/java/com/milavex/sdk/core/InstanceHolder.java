/*
 * Lazily creates one shared InstanceHolder using double-checked locking. The volatile field makes
 * the finished instance visible to other threads.
 */
package com.milavex.sdk.core;

public class InstanceHolder {

    public static volatile InstanceHolder instance;

    public static InstanceHolder getInstance() {
        if (instance == null) {
            synchronized (InstanceHolder.class) {
                if (instance == null) {
                    instance = new InstanceHolder();
                }
            }
        }
        return instance;
    }
}
