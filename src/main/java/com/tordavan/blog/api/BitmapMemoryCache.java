package com.tordavan.blog.api;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * ImageLoader's memory cache of decoded avatars, sized in bytes.
 */
class BitmapMemoryCache extends LruCache {

    BitmapMemoryCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        Bitmap bitmap = (Bitmap) value;
        // Sizes are in bytes, so maxBytes caps memory, not the entry count; 100 rows of 400 bytes
        // count as 40000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
