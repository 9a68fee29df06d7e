/*
 * Runnable that calls runScheduled on its AdBaseView each time it runs.
 */
package com.milavex.sdk.core;

class RunnableDelegate implements Runnable {
  final AdBaseView owner;

  public RunnableDelegate(AdBaseView owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    this.owner.runScheduled();
  }
}
