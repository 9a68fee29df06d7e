/* Stand-in for Huawei HMS's ConnectionResult codes (not served by any registry). */
package com.huawei.hms.api;

public class ConnectionResult {
  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;
}
