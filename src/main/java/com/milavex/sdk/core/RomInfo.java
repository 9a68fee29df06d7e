/*
 * Holds a ROM name, version and OS market string. Values are written through static setters that
 * take the instance and return the value just stored. Version and market are read through instance
 * getters, and name is read through a static getter.
 */
package com.milavex.sdk.core;

public class RomInfo {
    private String name;
    private String version;
    private String osMarket;


    public String getOsMarket() {
        return osMarket;
    }


    public String getVersion() {
        return version;
    }

    public static String getName(RomInfo romInfo) {
        return romInfo.name;
    }

    public static String setVersion(RomInfo romInfo, String version) {
        romInfo.version = version;
        return version;
    }

    public static String setName(RomInfo romInfo, String name) {
        romInfo.name = name;
        return name;
    }

    public static String setOsMarket(RomInfo romInfo, String osMarket) {
        romInfo.osMarket = osMarket;
        return osMarket;
    }

    @Override
    public String toString() {
        return "RomInfo{name=" + this.name + ", version=" + this.version + ", osMarket=" + this.osMarket + "}";
    }
}
