/*
 * Defers a call to TaskOwner.runTask with the owner and task captured at construction.
 */
package com.milavex.sdk.core;

class CallbackRunnable implements Runnable {
	final LoadTask task;
	final TaskOwner owner;

	public CallbackRunnable(TaskOwner owner, LoadTask task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public void run() {
		TaskOwner.runTask(owner, task);
	}
}
