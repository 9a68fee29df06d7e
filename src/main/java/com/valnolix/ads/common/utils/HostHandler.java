/*
 * A Handler that forwards each message to its HandlerCallback only while that callback reports
 * itself valid, and otherwise logs the message's what code and drops it. The two constructors
 * differ only in using the current thread's looper or a given one.
 */
package com.valnolix.ads.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valnolix.ads.common.log.AdLog;

/**
 * @ClassName HostHandler
 * @Description 仅在宿主有效时分发消息的 Handler
 */
public final class HostHandler extends Handler {

    public final HandlerCallback host;

    public HostHandler(HandlerCallback host) {
        this.host = host;
    }

    public HostHandler(Looper looper, HandlerCallback host) {
        super(looper);
        this.host = host;
    }

    @Override
    public void handleMessage(Message msg) {
        HandlerCallback handler = this.host;
        if (handler == null) {
            AdLog.debug("HostHandler drop message because host is null, what=" + msg.what);
            return;
        }
        // Validity is checked when the message is delivered, not when it is posted, so messages
        // queued before the host became invalid are dropped.
        if (handler.isValid()) {
            this.host.handle(msg);
            return;
        }
        AdLog.debug("HostHandler drop message because host is invalid, what=" + msg.what);
    }
}
