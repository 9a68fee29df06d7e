/*
 * Chains animations: attached as a listener to one animator, it starts the given AnimatorSet once
 * that animator ends, and it ignores the other callbacks.
 */
package com.milavex.sdk.core;

import android.animation.Animator;
import android.animation.AnimatorSet;

class AnimatorStarter
  implements Animator.AnimatorListener
{
  public AnimatorStarter(AnimatorSet animatorSet)
  {
    this.animatorSet = animatorSet;
  }

  @Override
  public void onAnimationCancel(Animator animator)
  {
  }

  @Override
  public void onAnimationEnd(Animator animator)
  {
    // Android also calls onAnimationEnd after a cancel, so a cancelled animator still starts the
    // set.
    if (animatorSet != null) {
      animatorSet.start();
    }
  }

  @Override
  public void onAnimationRepeat(Animator animator)
  {
  }

  @Override
  public void onAnimationStart(Animator animator)
  {
  }

  private final AnimatorSet animatorSet;
}
