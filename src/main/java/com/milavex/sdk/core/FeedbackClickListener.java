/*
 * Opens the feedback activity when the bound view is clicked. It passes the load id, code id, ad
 * type, ad id and orientation of the host AdFeedbackView's ad unit in a Bundle stored under the
 * extra "info".
 */
package com.milavex.sdk.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milavex.sdk.base.activity.FeedBackAct;

class FeedbackClickListener implements View.OnClickListener {
  public FeedbackClickListener(AdFeedbackView sloth) {
    this.host = sloth;
  }
  
  public void onClick(View v) {
    try {
      Intent intent = new Intent(this.host.getContext(), FeedBackAct.class);
      intent.addFlags(268435456);
      Bundle info = new Bundle();
      info.putString("lid", AdFeedbackView.getAdUnit(this.host).getLoad_id());
      info.putString("sid", AdFeedbackView.getAdUnit(this.host).getCodeId());
      // Appending an empty string turns the ad type into text, so "adType" is always stored as a
      // String.
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(AdFeedbackView.getAdUnit(this.host).getAd_type());
      stringBuilder.append("");
      info.putString("adType", stringBuilder.toString());
      info.putString("crid", AdFeedbackView.getAdUnit(this.host).getAdId());
      info.putBoolean("isPort", AdFeedbackView.getAdUnit(this.host).isPortrait());
      intent.putExtra("info", info);
      this.host.getContext().startActivity(intent);
    } catch (Exception e) {
      // Any failure, such as a missing ad unit or context, is only logged and the click does
      // nothing.
      AdLog.debug("------Feedback onClick e " + e.getMessage());
    } 
  }
  
  final AdFeedbackView host;
}
