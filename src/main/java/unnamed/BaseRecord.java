/*
 * Holds the fields every record shares and writes them as flat JSON, which each subclass extends
 * with its own keys before nesting it under a type key. The constructor reads the app id, the
 * device id kept by GeneralConfig and the current server and channel from GameInfo. A record keeps
 * those values until refreshGameInfo reads GameInfo again.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRecord implements JsonRecord {
    protected String appId;
    protected String playerId;
    protected String channelId;
    protected String channelName;
    protected String deviceId;
    /**
     * Set to 1 for every record.
     */
    protected int platformId;
    protected String serverId;
    protected String serverName;

    public BaseRecord(Context appContext) {
        appId = AppConfig.getAppId(appContext);
        deviceId = GeneralConfig.getInstance(appContext).loadDeviceId(appContext);
        platformId = 1; //TODO 最好实时获取
        serverId = GameInfo.getServerId();
        serverName = GameInfo.getServerName();
        channelId = GameInfo.getChannelId();
        channelName = GameInfo.getChannelName();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // org.json removes a key when it is put with a null value, so a null player id or an unset
        // server or channel field is left out of the output rather than written as null.
        jsonObject.put("app_id", appId);
        jsonObject.put("player_id", playerId);
        jsonObject.put("channel_id", channelId);
        jsonObject.put("channel_name", channelName);
        jsonObject.put("device_id", deviceId);
        jsonObject.put("platform_id", platformId);
        jsonObject.put("server_id", serverId);
        jsonObject.put("server_name", serverName);

        return jsonObject;
    }

    public int currentTimestamp() {
        // Whole seconds, truncated: 1,700,000,000,999 ms gives 1,700,000,000.
        return (int)(System.currentTimeMillis() / 1000);
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void refreshGameInfo() {
        serverId = GameInfo.getServerId();
        serverName = GameInfo.getServerName();
        channelId = GameInfo.getChannelId();
        channelName = GameInfo.getChannelName();
    }
}
