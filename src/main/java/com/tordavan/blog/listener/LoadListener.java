/*
 * Callback pair signalling the start and the end of a load.
 */
package com.tordavan.blog.listener;

public interface LoadListener {
    public abstract void onLoadStart();

    public abstract void onLoadEnd();
}
