/*
 * Stores one string under the key of a CacheConfig entry in a DiskLruCache. Each call opens the
 * cache in the configured directory and closes it before returning, so no handle is kept between
 * calls. put replaces the whole value instead of adding to it, and get returns exactly what put
 * wrote, trailing comma included.
 */
package unnamed;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

public class CacheStore {
    private String key;
    private String directoryName;
    private long maxSize;// bytes


    public CacheStore(CacheConfig cacheParams) {
        this.key = cacheParams.getKey();
        this.directoryName = cacheParams.getDirectoryName();
        this.maxSize = cacheParams.getMaxSize();
    }

    private DiskLruCache openCache(Context context) throws IOException, IllegalArgumentException {
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }
        File dir = new File(context.getFilesDir(), directoryName);
        // Opens with app version 2 and one value per entry; DiskLruCache clears entries written
        // under a different app version.
        return DiskLruCache.open(dir, 2, 1, maxSize);
    }

    public void put(Context context, String value) throws IOException {
        if (null == value) {
            return;
        }
        DiskLruCache diskLruCache = openCache(context);
        try {
            DiskLruCache.Editor editor = diskLruCache.edit(key);
            // Overwrites any earlier value: putting "x" stores "x," even when "y," was stored
            // before.
            editor.set(0, value + ",");
            editor.commit();
        } finally {
            // Also aborts an edit that failed.
            diskLruCache.close();
        }
    }

    public synchronized String get(Context context) throws IOException {
        DiskLruCache diskLruCache = openCache(context);
        // A null snapshot means nothing is stored under the key, or it was removed or evicted, and
        // get then returns null.
        DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
        if (null != snapshot) {
            String value = snapshot.getString(0);
            diskLruCache.close();
            return value;
        }
        diskLruCache.close();
        return null;
    }

    public synchronized void remove (Context context) throws IOException {
        DiskLruCache diskLruCache = openCache(context);
        diskLruCache.remove(key);
        diskLruCache.close();
    }


}
