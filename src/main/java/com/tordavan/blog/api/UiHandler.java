/*
 * Main-thread side of the image loader: it takes each decode result from the worker and matches it
 * to the oldest in-flight request. It shows the bitmap only if the view is still tagged with that
 * URL. It then marks the worker ready and sends the next pending request.
 */
package com.tordavan.blog.api;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.tordavan.blog.R;

class UiHandler extends Handler
{
    final ImageLoader loader;

    UiHandler(ImageLoader instance)
    {
        // Binds to the creating thread's looper; ImageLoader builds it as a field during
        // getInstance, which runs on the main thread.
        super();

        this.loader = instance;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if (msg != null) {
            switch (msg.what) {
                case DecodeHandler.ACTION_DECODE_COMPLETE:
                    // The worker handles one request at a time in order, so the head of inFlight
                    // is the request this result belongs to.
                    final ImageRequest request = (ImageRequest) loader.inFlight
                            .remove();
                    if (request == null)
                        break;
                    final ImageView imageView = request.view;
                    final String imageUrl = request.url;
                    if (imageView == null || imageView.getTag(R.id.image_download_url) == null || imageUrl == null)
                        break;
                    if (msg.obj instanceof Bitmap && msg.obj != null) {
                        final Bitmap bitmap = (Bitmap) msg.obj;
                        // A recycled view now tagged with another URL keeps its image, and the
                        // older bitmap is left only in the caches.
                        if (request.url.equals((String) imageView
                                .getTag(R.id.image_download_url))) {
                            loader.showBitmap(request.view, bitmap, loader.fadeNext);
                            // The fade is used once per fadeNext set by the worker.
                            loader.fadeNext = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs for every message, so loading continues even when nothing was shown.
        loader.ready = true;
        if (loader.workerHandler != null) {
            loader.processQueue();
        }
    }
}
