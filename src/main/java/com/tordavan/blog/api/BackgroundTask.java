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
	/**
	 * Set as the handler passes on the worker's message: its result is in, although its thread may
	 * not have ended yet, so the callback may start the task again.
	 */
	boolean done;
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
		done = false;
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
		return worker != null ? worker.isAlive() && !done : false;
	}

	public void setCallback(HandlerBinder callback) {
		this.callback = callback;
	}
}
