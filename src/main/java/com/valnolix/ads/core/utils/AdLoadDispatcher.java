/*
 * Routes load-result messages posted to a main-looper handler to per-code handlers, and turns a
 * failed load into controller and listener callbacks. The constructor builds the handler with this
 * object as its callback, gives the same handler to the request scheduler, and fills the code
 * table. handleMessage then looks up message.what in that table. handleLoadFail acts only when the
 * failed model is the same instance as currentModel, so failures from older requests are dropped.
 */
package com.valnolix.ads.core.utils;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.HandlerCallback;
import com.valnolix.ads.common.utils.HostHandler;
import com.valnolix.ads.common.utils.LooperHandlerBuilder;
import com.valnolix.ads.core.controller.AdController;
import com.valnolix.ads.core.controller.AdRequestScheduler;
import com.valnolix.ads.core.interfaces.IAdLoadListener;
import com.valnolix.ads.core.interfaces.MessageHandler;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.AdErrorCode;
import com.valnolix.ads.core.modle.AdResponseParser;

import java.util.HashMap;

public final class AdLoadDispatcher implements HandlerCallback {

    /**
     * Raw map from message code (boxed Integer) to MessageHandler; registerHandlers fills it once
     * and the rest of this class only reads it.
     */
    public final HashMap handlers;
    public final HostHandler handler;
    public final AdController controller;
    public final AdRequestScheduler scheduler;
    /**
     * Volatile model of the request currently in flight; handleLoadFail compares it with the
     * message model by reference, not by equals.
     */
    public volatile AdResponseParser currentModel;
    /**
     * Holder whose manager receives the final error callback; when null, only the controller is
     * told about the failure.
     */
    public RequestManagerHolder listenerHolder;

    public AdLoadDispatcher(Context cxt, AdController caller) {
        this.handlers = new HashMap();
        this.handler = new LooperHandlerBuilder(Looper.getMainLooper(), this).build();
        this.scheduler = new AdRequestScheduler(cxt, this.handler);
        this.controller = caller;
        this.registerHandlers();
    }

    public final void registerHandlers() {
        // Code 301 goes to LoadMessageHandler and 302 to LoadFailMessageHandler, each given this
        // dispatcher; a second put with the same code would replace the first handler.
        this.handlers.put(301, new LoadMessageHandler(this));
        this.handlers.put(302, new LoadFailMessageHandler(this));
    }

    public final void handleLoadFail(Message message) {
        StringBuilder stringBuilder;
        AdResponseParser failedModel;
        // A message whose obj is not an AdResponseParser, including a null obj, is treated as a
        // null model.
        if (message.obj instanceof AdResponseParser) {
            failedModel = (AdResponseParser) message.obj;
        } else {
            failedModel = null;
        }
        stringBuilder = new StringBuilder();
        stringBuilder.append("handle MSG_LOAD_FAIL msgModel=");
        stringBuilder.append((Object) failedModel);
        stringBuilder.append(", current=");
        stringBuilder.append((Object) this.currentModel);
        stringBuilder.append(", listener=");
        stringBuilder.append((Object) this.listenerHolder);
        stringBuilder.append(", error=");
        AdError adError = null;
        if (failedModel != null) {
            adError = failedModel.error;
        }
        stringBuilder.append((Object) adError);
        AdLog.debug(stringBuilder.toString());
        // Because this is a reference comparison, a null message model still passes when
        // currentModel is also null, and the failure is delivered.
        if (failedModel != this.currentModel) {
            AdLog.debug("drop stale MSG_LOAD_FAIL");
            return;
        } else {
            AdLog.debug("load advert fail");
            AdController adController = this.controller;
            if (adController != null) {
                adController.onLoadFail();
            }
            if (this.listenerHolder != null) {
                // With no error attached, the listener gets a NO_FILL error instead, so onAdError
                // is never called with null.
                AdError adError2 = (failedModel == null ? null : failedModel.error);
                if (adError2 == null) {
                    adError = new AdError.Builder().fromAdErrorCode(AdErrorCode.NO_FILL).build();
                } else {
                    adError = adError2;
                }
                RequestManagerHolder holder = this.listenerHolder;
                // The finished flag makes the error callback fire at most once per manager;
                // finish() is called even when no listener is set.
                if (!holder.manager.finished) {
                    IAdLoadListener adLoadListener = holder.manager.adLoadListener;
                    if (adLoadListener != null) {
                        adLoadListener.onAdError(adError);
                    }
                    holder.manager.finish();
                }
            }
            return;
        }
    }

    @Override
    public final void handleMessage(Message message) {
        // Codes without an entry only produce a warning; the message is neither rethrown nor
        // retried.
        MessageHandler h = ((MessageHandler) this.handlers.get(message.what));
        if (h != null) {
            h.handle(message);
        } else {
            AdLog.warn("Unknown: " + message.what);
        }
    }

    @Override
    public final boolean isValid() {
        // Always returns true; nothing in this class marks the dispatcher invalid.
        return true;
    }
}
