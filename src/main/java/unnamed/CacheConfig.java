/*
 * Names two disk caches, each with a directory under the app files directory, an entry key, a byte
 * limit and a version code that RecordStore passes to DiskLruCache.open as the app version.
 */
package unnamed;

public enum CacheConfig {
    /**
     * 11 * 1024 caps the error cache at 11,264 bytes.
     */
    ERROR_MSG_CACHE("ngds_error_msg", "error_msg", 11 * 1024, 2),
    /**
     * Integer.MAX_VALUE leaves the record cache with no practical size limit.
     */
    RECORD_MSG_CACHE("ngds_record", "record", Integer.MAX_VALUE, 5);

    private String directoryName;
    private String key;
    private long maxSize;
    private int versionCode;

    private CacheConfig(String storageDir, String key, long maxSize, int versionCode) {
        this.directoryName = storageDir;
        this.key = key;
        this.maxSize = maxSize;
        this.versionCode = versionCode;
    }

    public String getKey() {
        return key;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getDirectoryName() {
        return directoryName;
    }
}
