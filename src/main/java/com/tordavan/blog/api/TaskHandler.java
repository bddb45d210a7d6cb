/*
 * Marks its BackgroundTask done on each message, then hands that message to the task's callback
 * when set.
 */
package com.tordavan.blog.api;

import android.os.Handler;
import android.os.Message;

class TaskHandler extends Handler {
	final BackgroundTask owner;

	TaskHandler(BackgroundTask owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		owner.done = true;
		if (owner.callback != null) {
			owner.callback.dispatchMessage(msg);
		}
	}
}
