/*
 * Stores bitmaps as JPEG files in one directory, each named by the URL-encoded key after a cache_
 * prefix. An access-ordered map from key to path, locked by synchronizing on the map, tracks known
 * files and their total length. get adopts files already on disk into the map. put writes the
 * file, tracks it and then trims. Files on disk are not counted toward the limits until get or put
 * tracks them.
 */
package com.tordavan.blog.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageDiskCache {

	private static final FilenameFilter cacheFileFilter = new CacheFileFilter();

	private final int maxEntries = 64;
	private int entryCount = 0;
	/**
	 * Sum of tracked file lengths in bytes. It is raised by track and lowered on eviction.
	 */
	private int cacheSize = 0;
	/**
	 * Only a default; the constructor always replaces it with the caller's value.
	 */
	private long maxSize = 5242880;

	private final File cacheDir;
	private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
	private int quality = 70;
	private final int bufferSize = 4096;
	/**
	 * Access order (third argument true) puts the least recently used entry first, and map.get
	 * counts as an access.
	 */
	private final Map map = Collections
			.synchronizedMap(new LinkedHashMap(32, 0.75f, true));

	private ImageDiskCache(File cacheDir, long maxSize) {
		this.cacheDir = cacheDir;
		this.maxSize = maxSize;
	}

	/**
	 * mkdir creates only the last directory level. Null is returned when the result is not a
	 * writable directory.
	 */
	public static ImageDiskCache open(Context context, File directory, long maxSize) {
		if (!directory.exists())
			directory.mkdir();
		if (directory.isDirectory() && directory.canWrite())
			return new ImageDiskCache(directory, maxSize);
		else
			return null;
	}

	public static File getCacheFile(Context context, String directoryName) {
		String cachePath = context.getCacheDir().getPath();
		return new File(cachePath + File.separator + directoryName);
	}

	/**
	 * Strips asterisks, then URL-encodes, so separators become escapes and the whole key fits in
	 * one file name. For example, "a/b:c" becomes cache_a%2Fb%3Ac. The result is null only if
	 * encoding throws.
	 */
	public static String buildFilePath(File directory, String url) {
		String path = null;
		try {
			String filename = URLEncoder.encode(url.replace("*", ""), "UTF-8");
			path = directory.getAbsolutePath() + File.separator + "cache_"
					+ filename;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}

		return path;
	}

	// evicts at most four least recently used entries while over the limits
	private void trimToSize() {
		for (int count = 0; count < 4; count++) {
			if (entryCount <= maxEntries && cacheSize <= maxSize)
				break;
			Map.Entry toDelete = (Map.Entry) map.entrySet().iterator().next();
			File f = new File((String) toDelete.getValue());
			// Length is read before delete, because a deleted file reports 0.
			long size = f.length();
			map.remove(toDelete.getKey());
			f.delete();
			entryCount = map.size();
			cacheSize -= size;
		}
	}

	/**
	 * Adds the file's length as it is now, so it must run after the file is fully written.
	 */
	private void track(String key, String value) {
		map.put(key, value);
		entryCount = map.size();
		cacheSize += new File(value).length();
	}

	private boolean writeBitmap(Bitmap bitmap, String filePath)
			throws IOException {
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(filePath),
					bufferSize);
			return bitmap.compress(compressFormat, quality, os);
		} finally {
			if (os != null)
				os.close();
		}
	}

	/**
	 * A tracked key decodes straight from its path. An untracked key whose file exists is tracked
	 * first, then decoded. Decoding holds the map lock, and an OutOfMemoryError there becomes a
	 * null result.
	 */
	public Bitmap get(String key) {
		synchronized (map) {
			try {
				String path = (String) map.get(key);
				if (path != null) {
					return BitmapFactory.decodeFile(path);
				}
				path = buildFilePath(cacheDir, key);
				File file = new File(path);
				if (!file.exists()) {
					return null;
				} else {
					track(key, path);
					return BitmapFactory.decodeFile(path);
				}
			} catch (OutOfMemoryError e) {
				return null;
			}

		}

	}

	public void put(String key, Bitmap image) {
		synchronized (map) {
			String path;
			// Existing keys are never rewritten. The image is tracked only if compress reports
			// success; a failed write removes the file it left, so get never adopts it.
			if (map.get(key) == null) {
				try {
					path = buildFilePath(cacheDir, key);
					if (writeBitmap(image, path)) {
						track(key, path);
						trimToSize();
					} else {
						new File(path).delete();
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					new File(buildFilePath(cacheDir, key)).delete();
				}
			}
		}
	}

}
