/*
 * Runs a URL action for an ad unit when its listener fires. It holds the unit and the callback
 * target only through weak references, so the task does not keep them alive; if either has been
 * collected, onAction does nothing.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.MilavexAdUnit;

import java.lang.ref.WeakReference;

class UrlActionTask implements ActionListener {
  private final WeakReference unitRef;
  private final WeakReference targetRef;

  public UrlActionTask(MilavexAdUnit unit, AdCallbackTarget target) {
    this.unitRef = new WeakReference<>(unit);
    this.targetRef = new WeakReference<>(target);
  }

  public void onAction() {
    var adUnit = (MilavexAdUnit) this.unitRef.get();
    var adCallback = (AdCallbackTarget) this.targetRef.get();
    if (adUnit != null) {
      if (adCallback != null) {
        // The target is prepared and notified before the URL action. That action runs only when
        // the unit has an ad config, and it uses the target's context and type "2".
        AdCallbackTarget.prepareAction(adCallback);
        adCallback.notifyAction();
        if (adUnit.getAdConfig() != null) {
          var context = AdCallbackTarget.getContext(adCallback);
          var urlType = "2";
          adUnit.getAdConfig().handleUrlAction(context, adUnit, urlType);
        }
      }
    }
  }
}
