/*
 * Turns a click-up into a mistake-click callback unless the ad unit sets
 * closeMistakeClickDisabled. A null unit counts as enabled, and a null listener makes the event a
 * no-op.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.MilavexAdUnit;

class MistakeClickHandler implements ClickEventDispatcher.ClickListener {
	final MistakeClickHelper.MistakeClickListener mistakeClickListener;
	final MilavexAdUnit unit;

	public MistakeClickHandler(MilavexAdUnit unit, MistakeClickHelper.MistakeClickListener listener) {
		this.unit = unit;
		this.mistakeClickListener = listener;
	}

	@Override
	public void onClickUp() {
		if (unit == null || !unit.closeMistakeClickDisabled) {
			if (mistakeClickListener != null) {
				mistakeClickListener.onMistakeClick();
			}
		}
	}
}
