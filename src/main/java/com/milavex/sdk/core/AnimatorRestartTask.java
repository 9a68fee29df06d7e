/*
 * Thread task that restarts the RotateGuideView animator of the listener's owner, and only when
 * the task is not cancelled, the view is started and an animator exists.
 */
package com.milavex.sdk.core;

class AnimatorRestartTask extends ThreadUtils.TaskCallback {
    final ViewAnimatorListener animatorListener;

    public AnimatorRestartTask(ViewAnimatorListener listener) {
        this.animatorListener = listener;
    }

    @Override
    public void callback(Exception e) {
        if (!isCancelled() && RotateGuideView.isStarted(this.animatorListener.owner) && RotateGuideView.getAnimator(this.animatorListener.owner) != null) {
            RotateGuideView.getAnimator(this.animatorListener.owner).start();
        }
    }
}
