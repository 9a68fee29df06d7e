/* Stand-in for the Turbo ad SDK's MKError (not served by any registry). */
package com.engine.turbo.tn;

public class MKError {
  private final String errorCode;
  private final String message;

  public MKError(String errorCode, String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  public String getErrorCode() { return errorCode; }
  public String getPlatformCode() { return errorCode; }
  public String getMessage() { return message; }
  public String getDesc() { return message; }
}
