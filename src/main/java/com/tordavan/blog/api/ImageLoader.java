package com.tordavan.blog.api;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.tordavan.blog.BaseActivity;
import com.tordavan.blog.R;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.ImageDiskCache;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ImageLoader {

	public LruCache memoryCache;

	public ImageDiskCache diskCache;

	/**
	 * Stack of image requests that have not yet been sent to the worker; the
	 * most recent request is taken first.
	 */
	private Stack pendingRequests = new Stack();

	/**
	 * Requests handed to the worker, in send order. Only one is in flight at a time (see ready),
	 * so the UI handler pairs each completion with the head of this queue.
	 */
	Queue inFlight = new LinkedList();

	/**
	 * Indicates if the worker is free to take the next image request.
	 */
	boolean ready = true;
	/**
	 * True when the next completed image should cross-fade in. Cleared after one faded display,
	 * set again by the worker when it decodes or downloads.
	 */
	boolean fadeNext = true;

	/**
	 * Handler that runs on the UI thread.
	 */
	final Handler uiHandler = new UiHandler(this);

	/**
	 * Handler that runs on the (ImageWorker) background thread.
	 */
	Handler workerHandler;

	private static ImageLoader instance;
	/**
	 * The activity of the latest call. Downloads and cache paths use it, so a screen that is
	 * finished or recreated is replaced by the next one that asks for the loader.
	 */
	private static BaseActivity activity;
	
	/**
	 * Must be called on the main thread, because the UI handler is created with the calling
	 * thread's looper. The context passed must be a BaseActivity, or the cast throws.
	 */
	public static ImageLoader getInstance(Context context) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("Cannot instantiate outside UI thread.");
		}
		activity = (BaseActivity) context;
		if (instance == null) {
			instance = new ImageLoader(activity);
		}
		return instance;
	}
	
	private ImageLoader(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// For a 4MB class, this will be a 0.5MB cache. For an 8MB class, 1MB,
		// etc...
		int memClass = am.getMemoryClass();
		int cappedMemClass;
		// Caps the memory class at 32MB, so the memory cache never exceeds 4MB. For example,
		// memClass 64 gives 32MB / 8 = 4MB, and memClass 16 gives 2MB.
		if (memClass > 32)
			cappedMemClass = 32;
		else
			cappedMemClass = memClass;
		int availableCache = cappedMemClass * 1024 * 1024;
		memoryCache = new BitmapMemoryCache(availableCache / 8);
		diskCache = ImageDiskCache.open(context,
				ImageDiskCache.getCacheFile(context, "thumbnails"),
				20 * 1024 * 1024);
	}

	/**
	 * Runs on the UI thread. It starts the worker thread lazily on first use, then sends at most
	 * one request while the worker is idle.
	 */
	final void processQueue() {
		if (workerHandler == null) {
			final HandlerThread thread = new HandlerThread("image_loader");
			thread.start();
			workerHandler = new DecodeHandler(this, thread.getLooper());
		}
		if (ready && pendingRequests.size() > 0) {
			// The stack's last-in request is sent first, so the most recently shown views load
			// before older ones.
			final ImageRequest request = (ImageRequest) pendingRequests.pop();
			final Message message = workerHandler.obtainMessage(
					DecodeHandler.ACTION_DECODE_URL, request);
			workerHandler.sendMessage(message);
			// Stays false until the UI handler gets ACTION_DECODE_COMPLETE, which keeps exactly
			// one request in flight.
			ready = false;
			inFlight.add(request);
		}

	}

	/**
	 * The image is set as the view background, not its image drawable. With isFade it cross-fades
	 * from transparent over 300 ms.
	 */
	final void showBitmap(ImageView view, Bitmap bitmap, boolean isFade) {

		final BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
		
		if (isFade) {
			final TransitionDrawable transDrawable = new TransitionDrawable(
					new Drawable[] {
							new ColorDrawable(Color.TRANSPARENT),
							bitmapDrawable });
			transDrawable.setCrossFadeEnabled(true);
			view.setBackgroundDrawable(transDrawable);
			transDrawable.startTransition(300);
		} else {
			view.setBackgroundDrawable(bitmapDrawable);
		}
	}

	/**
	 * Returns null if the request or read throws. The exception is printed, not propagated, so
	 * callers must check for null.
	 */
	final byte[] downloadBytes(String imageUrl) {

		byte[] imageBytes = null;
		try {
			HttpGet request = new HttpGet(imageUrl);
			
			HttpResponse response = activity.getHttpClient().execute(request);
			HttpEntity entity = response.getEntity();
			imageBytes = EntityUtils.toByteArray(entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageBytes;
	}

	/**
	 * Returns null when the URL has no '.', and display() uses that to skip such URLs. Otherwise
	 * the result is the MD5 of the URL plus everything from its last '.', e.g. ".jpg".
	 */
	public String getCachePath(String imageUrl) {
		int suffixPos = imageUrl.lastIndexOf('.');
		if (suffixPos == -1)
			return null;
		return activity.getCacheDir() + File.separator
				+ AppUtils.md5(imageUrl) + imageUrl.substring(suffixPos);
	}

	/**
	 * Puts a new request to display an image onto the queue.
	 */
	public void display(final ImageView view, final String imageUrl,
			final int width, final int height) {

		if (view == null || imageUrl == null || imageUrl.trim().equals(""))
			return;

		/*
		 * Associates this image URL with the ImageView. This is how images are
		 * directed to their proper view when recycling.
		 */
		view.setTag(R.id.image_download_url, imageUrl);

		// The cache key is the URL with the width and height appended, e.g. "a.png" with 80x60
		// gives "a.png8060"; a zero width or height gives the bare URL, as the worker stores it.
		String key = imageUrl + width + height;
		if (width == 0 || height == 0) {
			key = imageUrl;
		}
		Bitmap bmp = (Bitmap) memoryCache.get(key);

		if (bmp != null) {
			showBitmap(view, bmp, false);
		} else {
			if (getCachePath(imageUrl) != null) {
				// Only URLs with a file extension are loaded
				this.enqueue(new ImageRequest(this, view, imageUrl, width, height));
			}
		}
	}

	/**
	 * Puts a new ImageRequest onto the queue. This ensure the ImageView will
	 * only be associated with the most recently scrolled requested, providing
	 * recycling.
	 */
	public void enqueue(ImageRequest request) {
		// Drops any older pending request for the same view, so a recycled view only receives its
		// latest URL.
		Iterator i = pendingRequests.iterator();
		while (i.hasNext()) {
			ImageRequest req = (ImageRequest) i.next();
			if (req.view == request.view) {
				i.remove();
			}
		}
		pendingRequests.push(request);
		processQueue();
	}
}
