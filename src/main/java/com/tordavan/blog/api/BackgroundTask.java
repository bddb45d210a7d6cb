package com.tordavan.blog.api;

import android.os.Handler;

import com.tordavan.blog.listener.HandlerBinder;

/**
 * Runs HandlerBinder.bindHandler on a new thread and passes the handler's messages to the same
 * callback.
 */
public final class BackgroundTask {
	private Object data;
	final Handler handler;
	private Thread worker;
	HandlerBinder callback;

	public BackgroundTask() {
		// The handler is created in the constructor, so it binds to the constructing thread's
		// Looper.
		handler = new TaskHandler(this);
	}

	/**
	 * Each call starts a new thread; isRunning then reflects only the latest one.
	 */
	public void start() {
		worker = new TaskThread(this);
		worker.start();
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean isRunning() {
		return worker != null ? worker.isAlive() : false;
	}

	public void setCallback(HandlerBinder callback) {
		this.callback = callback;
	}
}
