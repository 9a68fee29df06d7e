/*
 * A process-wide holder for the marks, secure-download and blacklisted-scheme settings, created
 * lazily by getInstance and filled by ConfigLoadTask.
 */
package com.valnolix.ads.core.modle;

import java.util.HashMap;

public final class ConfigHolder {

    public static volatile ConfigHolder instance;

    public volatile boolean bootMarkEnabled; // 是否使用 boot mark
    public volatile boolean updateMarkEnabled; // 是否使用 update Mark

    /**
     * Stays true until ConfigLoadTask applies a stored or remote value.
     */
    public boolean securityDownloadEnabled = true; // 是否使用安全下载

    public HashMap blackScheme; // 黑名单scheme

    /**
     * Double-checked locking: the volatile instance field makes the fully built object visible to
     * other threads.
     */
    public static ConfigHolder getInstance() {
        if (null == instance) {
            synchronized (ConfigHolder.class) {
                if (null == instance) {
                    instance = new ConfigHolder();
                }
            }
        }
        return instance;
    }
}
