/*
 * Handles the end of each guide animation on a RotateGuideView. It bumps the owner's counter and
 * runs any end action. While the owner is still started, it stores a new RotateGuideTask on the
 * owner and posts that task with a delay of 300.
 */
package com.milavex.sdk.core;

import android.animation.Animator;

class ViewAnimatorListener implements Animator.AnimatorListener {
	final RotateGuideView owner;

	public ViewAnimatorListener(RotateGuideView owner) {
		this.owner = owner;
	}

	@Override
	public void onAnimationEnd(final Animator animation) {
		RotateGuideView.incrementCounter(owner);
		if (RotateGuideView.getEndAction(owner) != null) {
			RotateGuideView.getEndAction(owner).run();
		}

		if (RotateGuideView.isStarted(owner)) {
			RotateGuideView.setTask(owner, new RotateGuideTask(this));
			ThreadUtils.postDelayed(RotateGuideView.getTask(owner), (long) 300);
		}
	}

	@Override
	public void onAnimationRepeat(final Animator animation) {
	}

	@Override
	public void onAnimationStart(final Animator animation) {
	}

	@Override
	public void onAnimationCancel(final Animator animation) {
	}
}
