/*
 * Handles a load-success message for an AdLoadDispatcher. It drops the message unless its model is
 * the dispatcher's currentResult, then marks the load callback done. A model with ads goes to the
 * session manager's onLoadResult; a model without ads goes to handleLoadFail.
 */
package com.valnolix.ads.core.utils;

import android.os.Message;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.core.interfaces.MessageHandler;
import com.valnolix.ads.core.modle.AdResponseParser;

public final class LoadMessageHandler implements MessageHandler {
    public final AdLoadDispatcher state;

    public LoadMessageHandler(AdLoadDispatcher state) {
        this.state = state;
    }

    @Override
    public final void handle(Message msg) {
        AdLoadDispatcher handler = this.state;
        Message msg2 = msg;
        AdResponseParser model = msg.obj instanceof AdResponseParser ? (AdResponseParser) msg.obj : null;
        AdLog.debug("handle MSG_LOAD_SUCCESS msgModel=" + model + ", current=" + handler.currentResult + ", listener=" + handler.session + ", adCount=" + (model == null || model.items == null ? -1 : model.items.size()));
        // Identity check: an older model is dropped. So is a non-AdResponseParser obj, read as
        // null, while currentResult is set. When both are null the message passes and ends in
        // handleLoadFail.
        if (model != handler.currentResult) {
            AdLog.debug("drop stale MSG_LOAD_SUCCESS");
            return;
        }
        // markDone runs before the ad count is checked, so it happens on both the success and the
        // fallback-failure path.
        if (handler.loadCallback != null) {
            handler.loadCallback.markDone();
        }
        if (model != null && model.items != null && model.items.size() > 0) {
            // Without a session a valid result is logged and dropped, and no failure is reported.
            if (handler.session != null) {
                AdLog.debug("dispatch MSG_LOAD_SUCCESS to listener");
                handler.session.manager.onLoadResult(model);
            } else {
                AdLog.debug("drop MSG_LOAD_SUCCESS because listener is null");
            }
        } else {
            AdLog.debug("MSG_LOAD_SUCCESS invalid advert data, fallback to load failure");
            handler.handleLoadFail(msg2);
        }
    }
}
