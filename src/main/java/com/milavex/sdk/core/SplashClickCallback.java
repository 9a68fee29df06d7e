/*
 * Task callback that passes a splash click, with its placement, ad unit, index and params, to
 * SplashAdHost.handleClick. Afterwards, when reportClick is false and the unit is non-null, it
 * also reports an action.splash.click event for the unit's uuid.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.MilavexAdUnit;

import java.util.HashMap;

class SplashClickCallback extends ThreadUtils.TaskCallback {
	final SplashAdHost owner;
	final String placementId;
	final MilavexAdUnit unit;
	final int index;
	final HashMap params;
	final boolean reportClick;

	public SplashClickCallback(SplashAdHost owner, String placementId, MilavexAdUnit unit, int index, HashMap params, boolean reportClick) {
		this.owner = owner;
		this.placementId = placementId;
		this.unit = unit;
		this.index = index;
		this.params = params;
		this.reportClick = reportClick;
	}

	@Override
	public void callback(Exception e) {
		SplashAdHost.handleClick(owner, this.placementId, this.unit, this.index, this.params);
		if (!reportClick && this.unit != null) {
			ActionReporter.report(this.unit.getUuid(), "action.splash.click");
		}
	}
}
