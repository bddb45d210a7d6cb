/*
 * Callback that delivers one result as an id, a kind number and a name.
 */
package com.tordavan.blog.listener;

public interface ResultCallback {
    public abstract void onResult(long id, int kind, String name);
}
