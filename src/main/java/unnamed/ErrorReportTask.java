package unnamed;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a crash report to the data server on a thread of its own. When that fails the report is
 * kept in the ERROR_MSG_CACHE store, and ReportCachedErrorTask sends it at the next start.
 */
public class ErrorReportTask extends Thread {
    private Context context;
    private ErrorMessage errorMessage;
    private volatile boolean finished;

    public ErrorReportTask(Context context, ErrorMessage errorMessage) {
        this.context = context;
        this.errorMessage = errorMessage;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Stops waiting for the report: it counts as finished from now on.
     */
    public void cancel() {
        finished = true;
        interrupt();
    }

    @Override
    public void run() {
        String json = null;
        try {
            json = new JSONObject()
                    .put("sdk_version", errorMessage.sdkVersion)
                    .put("phone_model", errorMessage.phoneModel)
                    .put("apk_name", errorMessage.apkName)
                    .put("apk_version", errorMessage.apkVersion)
                    .put("error_detail", errorMessage.errorDetailMsg)
                    .toString();
            HttpUtil.postJson(context, Endpoints.Paths.crashDumpsUrl, json);
        } catch (IOException e) {
            AppLogger.log("error report fail: " + e);
            try {
                new CacheStore(CacheConfig.ERROR_MSG_CACHE).put(context, json);
            } catch (IOException keepFailure) {
                keepFailure.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            finished = true;
        }
    }
}
