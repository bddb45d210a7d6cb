/*
 * Holds one image load: the target view, the URL, and the size to crop to, where 0 in either
 * leaves it uncropped.
 */
package com.tordavan.blog.api;

import android.widget.ImageView;

final class ImageRequest
{
    String url;
    int width = 0;
    int height = 0;

    ImageView view;
    final ImageLoader loader;

    ImageRequest(
            ImageLoader instance, ImageView view, String url, int width, int height)
    {
        loader = instance;
        this.view = view;
        this.url = url;
        this.width = width;
        this.height = height;
    }
}
