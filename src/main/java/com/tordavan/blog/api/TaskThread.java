/*
 * Worker thread body: passes the task's handler to its callback's bindHandler, when a callback is
 * set.
 */
package com.tordavan.blog.api;

class TaskThread extends Thread {
	final BackgroundTask owner;

	TaskThread(BackgroundTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.callback != null) {
			owner.callback.bindHandler(owner.handler);
		}
	}
}
