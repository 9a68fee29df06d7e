/*
 * Calls SdkInitializer.initialize on whichever thread or executor runs this task.
 */
package com.milavex.sdk.core;

class InitTaskRunnable implements Runnable {

   public InitTaskRunnable(AppInfoHolder appInfoHolder) {
   }

   @Override
   public void run() {
      SdkInitializer.initialize();
   }
}
