package unnamed;

import android.util.Log;

/**
 * Log of the data collection side.
 */
public class AppLogger {
    public static final String TAG = "NGDSCollect";

    public static void log(String message) {
        Log.w(TAG, message);
    }
}
