/*
 * Keeps small string values in a DiskLruCache under .collectdata in the app files directory. A
 * value is stored either under a key the caller gives or under a key built from a calendar day and
 * a tag. Every method opens the cache, does one read, write or removal, and closes it. Daily keys
 * count days back from the current local date, so the same dayBeforeToday names a different entry
 * after midnight. The daily methods and saveByKey catch IOException and print it; getByKey passes
 * it to the caller.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public enum  DailyCollectCache {
    INSTANCE;

    /**
     * Passed to DiskLruCache.open as the value count, so each entry holds one string, at index 0.
     */
    private final int cacheVersion = 1;
    private final String directoryName = ".collectdata";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; past that, the least recently used entries are evicted.
     */
    private final int maxSize = 10 * 1024 * 1024;

    private DiskLruCache openCache(Context context) throws IOException {
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }

        // The 2 is the app version; opening with a different one clears what was stored.
        return DiskLruCache.open(new File(context.getFilesDir(), directoryName), 2, cacheVersion, maxSize);
    }

    public void saveDaily(Context context, int dayBeforeToday, String tag, String value) {
        if (null == value) {
            return;
        }
        try {
            DiskLruCache diskLruCache = openCache(context);
            try {
                DiskLruCache.Editor editor = diskLruCache.edit(dailyKey(dayBeforeToday, tag));
                writeValue(editor, 0, value);
                editor.commit();
            } finally {
                // Also aborts an edit that failed.
                diskLruCache.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveByKey(Context context, String key, String value) {
        if (null == value) {
            return;
        }
        try {
            DiskLruCache diskLruCache = openCache(context);
            try {
                DiskLruCache.Editor editor = diskLruCache.edit(key);
                writeValue(editor, 0, value);
                editor.commit();
            } finally {
                // Also aborts an edit that failed.
                diskLruCache.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeValue(DiskLruCache.Editor editor, int index, String value) throws IOException {
        editor.set(index, value);
    }

    private String readValue(DiskLruCache.Snapshot snapshot, int index) throws IOException {
        return snapshot.getString(index);
    }

    /**
     * Builds the key from the device's local date dayBeforeToday days back, as eight digits for
     * year, month and day, followed by the tag unchanged. With tag "x", 0 gives today's digits
     * then "x" and 1 gives yesterday's; a negative count moves forward in time.
     */
    private String dailyKey(int dayBeforeToday, String tag) {//key由日期和tag两部分组成
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls the month and year over as needed, so one day back from the first of
        // a month is the last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -dayBeforeToday);//只取到一天
        String timestamp = new SimpleDateFormat("yyyyMMdd")
                .format(calendar.getTime());
        return timestamp + tag;
    }

    public String getDaily(Context context, int dayBeforeToday, String tag) {
        String key = dailyKey(dayBeforeToday, tag);
        try {
            DiskLruCache diskLruCache = openCache(context);
            DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
            if (null == snapshot) {
                diskLruCache.close();
                return null;
            } else {
                String value = readValue(snapshot, 0);
                diskLruCache.close();
                return value;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Despite its name, tag is used as the whole key, matching what saveByKey writes.
     */
    public String getByKey(Context context, String tag) throws IOException {
        DiskLruCache diskLruCache = openCache(context);
        DiskLruCache.Snapshot snapshot = diskLruCache.get(tag);
        if (null != snapshot) {
            String value = readValue(snapshot, 0);
            diskLruCache.close();
            return value;
        } else {
            diskLruCache.close();
            return null;
        }
    }

    public boolean hasDaily(Context context, int dayBeforeToday, String tag) {
        // False when the entry is missing or empty, or when reading it failed.
        return !TextUtils.isEmpty(getDaily(context, dayBeforeToday, tag));
    }

    public void removeDaily(Context context, int dayBeforeToday, String tag) {
        String key = dailyKey(dayBeforeToday, tag);

        try {
            DiskLruCache diskLruCache = openCache(context);
            diskLruCache.remove(key);
            diskLruCache.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
