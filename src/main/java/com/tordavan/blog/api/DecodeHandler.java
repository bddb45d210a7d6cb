/*
 * Worker-thread side of the image loader: it decodes one ImageRequest per message, looking first
 * in the loader's disk cache and downloading on a miss. It fills both of the loader's caches under
 * the same key. Paths containing "dcim" are read as local files instead. A finished decode is
 * reported to the loader's UI handler as ACTION_DECODE_COMPLETE with the bitmap or null, which
 * frees the loader to send its next request; ACTION_EXIT stops the worker's looper.
 */
package com.tordavan.blog.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DecodeHandler extends Handler
{
    final static int ACTION_DECODE_URL = 1;
    final static int ACTION_EXIT = 3;
    /**
     * Handled by UiHandler, not here.
     */
    final static int ACTION_DECODE_COMPLETE = 2;

    final ImageLoader loader;

    /**
     * The looper decides the thread; ImageLoader passes the looper of its own HandlerThread.
     */
    public DecodeHandler(ImageLoader loader, Looper looper)
    {
        super(looper);

        this.loader = loader;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case ACTION_DECODE_URL:
                // Loads the requested image on the worker thread
                Bitmap bitmap = null;
                Object obj = msg.obj;
                if (obj != null && obj instanceof ImageRequest) {
                    final ImageRequest req = (ImageRequest) obj;
                    final String image = req.url;
                    if (image == null) {
                        break;
                    }

                    // The match is case-insensitive, and such paths are decoded from the file
                    // system, never downloaded or written to the disk cache.
                    if (image.toLowerCase().contains("dcim")) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        options.inJustDecodeBounds = true;

                        // Read only the image bounds first
                        BitmapFactory.decodeFile(image, options);
                        // The sample size grows with pixel count: a 2000x1500 image gives
                        // 3,000,000*4/2,000,000 = 6, while small images give 0, which decodes at
                        // full size.
                        options.inSampleSize = options.outHeight
                                * options.outWidth * 4 / 2000000;
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(image, options);
                        // A request with both sizes set is cropped and scaled to that size, and
                        // extractThumbnail recycles the full decode.
                        if (req.width != 0 && req.height != 0) {
                            bitmap = ThumbnailUtils.extractThumbnail(bitmap,
                                    req.width, req.height,
                                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            loader.fadeNext = true;
                        }
                    } else {
                        // Non-local images try the disk cache first, under the sized key when
                        // width and height are both set.
                        bitmap = loader.diskCache.get(req.width != 0 && req.height != 0
                                ? image + req.width + req.height : image);
                    }

                    // Disk and memory use the same keys: the URL with the size appended for a
                    // sized request, the bare URL otherwise.
                    if (bitmap != null) {
                        if (req.width != 0 && req.height != 0) {
                            // Added only when absent, so an entry already in memory is kept.
                            if (loader.memoryCache.get(image + req.width + req.height) == null) {
                                loader.memoryCache.put(image + req.width + req.height, bitmap);
                            }
                        } else if (loader.memoryCache.get(image) == null) {
                            loader.memoryCache.put(image, bitmap);
                        }

                    } else {
                        // An OutOfMemoryError during download or decode is swallowed, and bitmap
                        // keeps whatever it held at that point.
                        try {
                            // downloadBytes returns null on any failure, and then nothing is
                            // cached.
                            byte[] imageBytes = loader.downloadBytes(image);
                            if (imageBytes != null) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 1;
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(imageBytes, 0,
                                        imageBytes.length, options);
                                // Large images decode at half size: 600x600 gives 1,440,000 and
                                // sample size 2, while 500x500 gives 1,000,000 and stays full
                                // size.
                                if (options.outHeight * options.outWidth * 4 > 1200000) {
                                    options.inSampleSize = 2;
                                }
                                options.inJustDecodeBounds = false;
                                bitmap = BitmapFactory.decodeByteArray(
                                        imageBytes, 0, imageBytes.length,
                                        options);
                                if (req.width != 0 && req.height != 0) {
                                    bitmap = ThumbnailUtils.extractThumbnail(
                                            bitmap, req.width, req.height,
                                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                }
                                if (bitmap != null && image != null) {
                                    if (req.width != 0 && req.height != 0) {
                                        loader.diskCache.put(image + req.width
                                                + req.height, bitmap);
                                        loader.memoryCache.put(image + req.width
                                                        + req.height, bitmap);
                                    } else {
                                        loader.diskCache.put(image, bitmap);
                                        loader.memoryCache.put(image, bitmap);
                                    }
                                    // Tells the UI side to fade in the next image it shows.
                                    loader.fadeNext = true;
                                }
                            }
                        } catch (OutOfMemoryError e) {
                        }
                    }
                }
                // The reply is sent with a null bitmap too, so the UI side still removes the
                // request from inFlight and frees the worker.
                if (loader.uiHandler != null) {
                    final Message message = loader.uiHandler.obtainMessage(
                            ACTION_DECODE_COMPLETE, bitmap);
                    loader.uiHandler.sendMessage(message);
                }
                break;

            case ACTION_EXIT:
                // Quits this thread's looper, ending the HandlerThread's loop.
                Looper.myLooper().quit();
                break;

            default:
                break;
        }
    }
}
