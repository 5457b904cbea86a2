/*
 * Posts a JSON record that links this device's push token to a player id and the app id to the
 * device-bind endpoint, as a task run through call(). The token is read from the PushDeviceInfo
 * singleton, and the app id is sent both in the body and as a header. onSuccess sets that
 * singleton's uploaded flag, so needsUpload() stops reporting the token as pending.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class DeviceBindTask extends CallableTask {

    private Context context;
    private String playerId;

    public DeviceBindTask(Context context, String playerId) {
        this.context = context;
        this.playerId = playerId;
    }

    @Override
    public Object call() throws Exception {

        // Without a context neither the app id nor the token can be read, so the task logs and
        // returns null without sending anything.
        if (null == context) {
            Log.e("DeviceBindTask", "context is null");
            return null;
        }

        // This is built outside the try block, so the IllegalArgumentException for a missing token
        // is not caught here and leaves call() as an exception.
        String reportContent = buildReportJson();

        HashMap<String, String> headersMap = new HashMap<String, String>();
        headersMap.put("Content-Type", "application/json");
        headersMap.put("charset", "UTF-8");
        headersMap.put("App-id", AppConfig.getAppId(context));

        try {
            // markReported runs only when the request returns without throwing. An HttpException
            // or IOException skips it and is only logged, and call() still returns null.
            HttpUtil.request(HttpRequestConfig.POST, Endpoints.Paths.deviceBindUrl, new ByteArrayEntity(
                            reportContent.getBytes()),
                    headersMap
            );
            ReportManager.INSTANCE.markReported(context);
            Log.d("DeviceBindTask", "record update response success:" + reportContent);
        } catch (HttpException e) {
            Log.d("DeviceBindTask", "record update response failure code:" + e.getCode() + "| content:" + reportContent);
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String buildReportJson() {
        String appId = AppConfig.getAppId(context);
        String deviceToken = PushDeviceInfo.getInstance(context).getDeviceToken();

        // An empty or null token stops the task before any request is built.
        if (TextUtils.isEmpty(deviceToken)) {
            throw new IllegalArgumentException("deviceToken is null");
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(
                    "device_token", deviceToken);
            jsonObject.put("player_id", playerId);
            jsonObject.put("app_id", appId);
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still serialized and sent.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    protected void onSuccess(Object o) throws Exception {
        // This sets the persisted uploaded flag, so needsUpload() stays false until a new token or
        // player id clears it.
        PushDeviceInfo.getInstance(context).markTokenUploaded();
    }
}
