/*
 * Collects serialized records in one DiskLruCache entry, as a list of JSON strings each ending in
 * a comma, using the record cache settings from CacheConfig. append adds to the end, read returns
 * the whole list, size reports the bytes the cache uses and clear drops the entry. Each call opens
 * the cache and closes it before returning.
 */
package unnamed;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

public enum RecordStore {
    INSTANCE;
    private final int version = 1;
    private final String key = "record";

    private DiskLruCache openCache(Context context) throws IOException, IllegalArgumentException {
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }
        File dir = new File(context.getFilesDir(), CacheConfig.RECORD_MSG_CACHE.getDirectoryName());
        // The app version comes from RECORD_MSG_CACHE's version code and the value count from
        // version, so the entry holds one string, at index 0.
        return DiskLruCache.open(dir, CacheConfig.RECORD_MSG_CACHE.getVersionCode(), version, CacheConfig.RECORD_MSG_CACHE.getMaxSize());
    }

    /**
     * A null value is ignored. Otherwise it is added to the end of the "record" entry with a
     * trailing comma, so "{...}" is stored as "{...},".
     */
    public void append(Context context, String value) throws IOException {
        if (null == value) {
            return;
        }
        DiskLruCache diskLruCache = openCache(context);
        try {
            DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
            // Appending reads the stored text and rewrites it: "{a}," plus "{b}" becomes
            // "{a},{b},". With no entry stored, it starts from "".
            String kept = null == snapshot ? "" : snapshot.getString(0);
            DiskLruCache.Editor editor = diskLruCache.edit(key);
            editor.set(0, kept + value + ",");
            editor.commit();
        } finally {
            // Also aborts an edit that failed, so the records kept so far stay.
            diskLruCache.close();
        }
    }

    public String read(Context context) throws IOException {
        DiskLruCache diskLruCache = openCache(context);
        DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
        if (null != snapshot) {
            String value = snapshot.getString(0);
            diskLruCache.close();
            return value;
        }
        diskLruCache.close();
        return null;
    }

    public long size(Context context) throws IOException {
        DiskLruCache diskLruCache = openCache(context);
        // The total bytes of all entries in the cache directory, not a count of records.
        long size = diskLruCache.size();
        diskLruCache.close();
        return size;
    }

    public void clear(Context context) throws IOException {
        DiskLruCache diskLruCache = openCache(context);
        diskLruCache.remove(key);
        diskLruCache.close();
    }
}
