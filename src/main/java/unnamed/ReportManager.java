package unnamed;

import android.content.Context;

/**
 * Notes in DailyCollectCache that the device was reported to the data server today.
 */
public enum ReportManager {
    INSTANCE;

    private static final String TAG = "device_report";

    public void markReported(Context context) {
        DailyCollectCache.INSTANCE.saveDaily(context, 0, TAG, String.valueOf(System.currentTimeMillis()));
    }
}
