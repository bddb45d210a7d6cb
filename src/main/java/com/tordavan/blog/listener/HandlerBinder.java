/*
 * Contract for objects that are given an Android Handler and process Message objects passed to
 * them.
 */
package com.tordavan.blog.listener;

import android.os.Handler;
import android.os.Message;

public interface HandlerBinder {
    public abstract void dispatchMessage(Message msg);
    public abstract void bindHandler(Handler handler);
}
