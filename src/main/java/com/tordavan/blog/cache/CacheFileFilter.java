/*
 * Accepts only file names starting with "cache_", the prefix buildFilePath gives cached images.
 */
package com.tordavan.blog.cache;

import java.io.File;
import java.io.FilenameFilter;

class CacheFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("cache_");
    }
}
