/*
 * Holds a message and passes it to a device-id callback's onResult when run, on whichever thread
 * runs the runnable.
 */
package com.milavex.sdk.core;

class DeliverRunnable implements Runnable {

    final String message;
    final DeviceIdCallback receiver;

    public DeliverRunnable(DeliveryHost host, DeviceIdCallback callback, String msg) {
        receiver = callback;
        message = msg;
    }

    @Override
    public void run() {
        receiver.onResult(message);
    }
}
