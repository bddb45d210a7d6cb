package com.tordavan.blog.cache;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * LinkSpan is used to format mentions, topics, links and quote headers
 * within formatted content.
 * 
 * @see ContentFormatter#formatContent(String)
 * 
 */
class LinkSpan extends ClickableSpan {

    /**
     * Read on every click and every draw, so a listener set later still takes effect.
     */
    final ContentFormatter owner;
    private final String text;

    /**
     * LinkSpan constructor
     * 
     * @param owner on which this {@code LinkSpan} gets its styling
     * @param text the {@code String} formatted by this {@code LinkSpan}
     */
    LinkSpan(final ContentFormatter owner, final String text) {
        super();
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void onClick(final View widget) {
        if (owner.listener != null) {
            // Passes the matched text exactly, including its leading '@' or '#', or the full URL.
            owner.listener.applyText(text.toString());
        }
    }

   
    @Override
    public void updateDrawState(final TextPaint ds) {
        // If there is no listener, the paint is left untouched, without even the default
        // ClickableSpan underline.
        if (owner.listener != null) {
            owner.listener.applyPaint(ds);
        }
    }
}
