package com.valnolix.ads.common.utils;

/**
 * 简捷的封装Rom目标包名的概念
 */
public final class RomInfo {
    // 系统ROM/厂商标识，如 EMUI
    public String manufacturer;
    // 该ROM对应的目标包名列表
    public String[] packageNames = new String[0];
}
