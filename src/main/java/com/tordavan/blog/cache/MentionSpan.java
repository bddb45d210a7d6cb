package com.tordavan.blog.cache;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * MentionSpan is used to format text within a Message View which has
 * statuses with mentions.
 * 
 * @see ContentFormatter#highlightMentions(String, String)
 * 
 */
class MentionSpan extends ClickableSpan {

    final ContentFormatter owner;
    private final String text;

    /**
     * MentionSpan constructor
     * 
     * @param owner on which this {@code MentionSpan} gets its styling
     * @param text the {@code String} formatted by this {@code MentionSpan}
     */
    MentionSpan(final ContentFormatter owner, final String text) {
        super();
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void onClick(final View widget) {
        if (owner.listener != null) {
            // Passes the full matched text, including the leading '@'.
            owner.listener.applyText(text);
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
