/*
 * Sends one event log: it decrypts the server base URL, builds the event JSON with AdRequestUtils,
 * encrypts it and POSTs it as a JSON body to the "/log" path under that URL. A blank URL or body
 * stops the send, and any exception is printed and the event dropped, with no retry.
 */
package com.valnolix.ads.common.utils;

import com.valnolix.ads.common.cryptor.CryptoUtils;
import com.valnolix.ads.common.net.BodyType;
import com.valnolix.ads.common.net.PostRequest;

import java.util.HashMap;
import java.util.Map;

public final class LogUploadTask implements Runnable {
  public final int logType;
  public final int reportFlag;
  public final String eventName;
  public final Map params;

  public LogUploadTask(int logType, String eventName, HashMap params) {
    this.logType = logType;
    // reportFlag is always 1 here, so logType alone decides whether to send: 0 sends nothing.
    this.reportFlag = 1;
    this.eventName = eventName;
    this.params = params;
  }

  public final void run() {
    try {
      if (this.logType != 0 && this.reportFlag != 0) {
        String serverUrl = CryptoUtils.decrypt("Cpq7czzQ6o9dv5qtM6dmJsJcOIB6eRI7ZNDIjVSPkuE");
        if (!JsonUtils.isNullString(serverUrl)) {
          String eventName = this.eventName;
          String encryptedBody = CryptoUtils.encrypt(
              AdRequestUtils.buildEventJson(this.logType, this.reportFlag, eventName, this.params).toString());

          if (!JsonUtils.isNullString(encryptedBody)) {
            PostRequest request = new PostRequest(serverUrl + "/log");
            BodyType bodyType = BodyType.JSON;
            request.putHeader("Content-Type", "application/json");
            request.putHeader("connection", "Keep-Alive");
            request.putHeader("Charset", "UTF-8");
            // Stores the encrypted body under BodyType.JSON unless that exact string is already
            // there.
            if (encryptedBody != null && (!request.bodies.containsKey(bodyType) || request.bodies.get(bodyType) == null
                || !request.bodies.get(bodyType).equals(encryptedBody))) {
              request.bodies.put(bodyType, encryptedBody);
            }
            // The connection is opened and the request executed on the thread that runs this task.
            request.execute(request.openConnection(true));
          }
        }
      }
    } catch (Exception error) {
      error.printStackTrace();
    }
  }
}
