/*
 * Contract for objects that are given a text string and a TextPaint to apply.
 */
package com.tordavan.blog.listener;

import android.text.TextPaint;

public interface TextStyler {
    public abstract void applyText(String text);
    public abstract void applyPaint(TextPaint paint);
}
