package unnamed;

import android.content.Context;

import java.io.IOException;

/**
 * Sends the crash report that ErrorReportTask kept, and forgets it once the server took it.
 */
public class ReportCachedErrorTask extends Thread {
    private Context context;

    public ReportCachedErrorTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        CacheStore store = new CacheStore(CacheConfig.ERROR_MSG_CACHE);
        try {
            String kept = store.get(context);
            if (null == kept) {
                return;
            }
            // CacheStore keeps the report with a trailing comma.
            HttpUtil.postJson(context, Endpoints.Paths.crashDumpsUrl, kept.substring(0, kept.length() - 1));
            store.remove(context);
        } catch (IOException e) {
            AppLogger.log("cached error report fail: " + e);
        }
    }
}
