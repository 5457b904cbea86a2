/*
 * Keeps the push device token, whether it has been uploaded, and the player id it was bound with,
 * cached in a process-wide singleton and persisted in a private SharedPreferences file. The
 * constructor loads all three once, and the setters update the cache and write through to
 * preferences. Changing the token or the player id clears the uploaded flag, so needsUpload()
 * reports true again until markTokenUploaded() is called.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * 控制和查看设备推送的信息
 */
public class PushDeviceInfo {

    private SharedPreferences prefs;

    /**
     * Holds the raw token bytes. Preferences store them as a hex string that is converted back on
     * load, and the field is null until a token is set or loaded.
     */
    private byte[] deviceToken;
    private boolean tokenUploaded;
    private String playerIdOnBind;
    /**
     * The field is volatile so the double-checked lock in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile PushDeviceInfo instance;

    private PushDeviceInfo(Context context) {
        prefs = openPrefs(context);
        deviceToken = loadDeviceToken();
        tokenUploaded = loadTokenUploaded();
        playerIdOnBind = loadPlayerIdOnBind();
    }

    public static PushDeviceInfo getInstance(Context context) {
        if (null == instance) {
            synchronized (PushDeviceInfo.class) {
                if (null == instance) {
                    // Only the context passed on the first call is used to open preferences;
                    // contexts passed later are ignored.
                    instance = new PushDeviceInfo(context);
                }
            }
        }
        return instance;
    }

    /**
     * 返回设备token的字节形式, 字符串形式见 {@link #getDeviceToken()}
     */
    public byte[] getDeviceTokenBytes() {
        // Returns the cached array itself, so changes to it affect the held token.
        return deviceToken;
    }

    /**
     * Get the device token, returns null if not registered on NGDS
     *
     * @return null is returned if device token hasn't been received yet
     */
    public String getDeviceToken() {
        if (null == deviceToken) {
            return null;
        }
        return HexUtil.toHexString(deviceToken);
    }

    /**
     * 加载设备token
     */
    private byte[] loadDeviceToken() {
        // 从preference中获取devicetoken
        String deviceTokenStr = prefs.getString("device_token", null);
        // An empty stored string and an absent one both mean no token, so the loaded token is
        // null.
        if (TextUtils.isEmpty(deviceTokenStr)) {
            PushLog.info("NgdsAppBean", "deviceTokenStr is null");
            return null;
        }

        // convert the sting to bytes
        return HexUtil.toBytes(deviceTokenStr);
    }

    /**
     * 从preference中加载绑定设备时的playerid
     */
    private String loadPlayerIdOnBind() {
        return prefs.getString("playerid_on_bind", null);
    }

    /**
     * 设置设备Token到本地的preference中
     *
     * @param deviceToken
     */
    public void setDeviceToken(byte[] deviceToken) {
        // Arrays.equals treats two nulls as equal and a null against a non-null as different. Only
        // a real change clears the uploaded flag, so setting the same token again keeps it.
        if (!Arrays.equals(this.deviceToken, deviceToken)) {
            setTokenUploaded(false);
            this.deviceToken = deviceToken;
        }
        // The token is written to preferences on every call, even when it is unchanged.
        SharedPrefsHelper.put(this.prefs, "device_token", HexUtil.toHexString(deviceToken));
    }

    /**
     * 打开preference
     *
     * @param context
     */
    private SharedPreferences openPrefs(Context context) {
        return context.getSharedPreferences("ngds_smart_push_info3", Context.MODE_PRIVATE);
    }

    /**
     * 记录是否向服务器上传了deviceToken,以及上传的结果是什么
     *
     * @param isDeviceTokenUploadedSuccess
     */
    private void setTokenUploaded(boolean isDeviceTokenUploadedSuccess) {
        // Skips the preferences write when the flag already has this value.
        if (this.tokenUploaded == isDeviceTokenUploadedSuccess) {
            return;
        }
        tokenUploaded = isDeviceTokenUploadedSuccess;
        SharedPrefsHelper.put(prefs, "device_token_uploaded", tokenUploaded);
    }

    /**
     * 更新上传Token结果到preference当中
     */
    public void markTokenUploaded() {
        setTokenUploaded(true);
    }

    /**
     * 从preference中读取Token是否已上传
     */
    private boolean loadTokenUploaded() {
        return prefs.getBoolean("device_token_uploaded", false);
    }

    /**
     * 是否有尚未上传的设备Token
     */
    public boolean needsUpload() {
        // Example: a loaded token with the flag false gives true; with no token the result is
        // false whatever the flag.
        return !tokenUploaded && null != deviceToken;
    }

    /**
     * 获取绑定时候的playerid
     */
    public String getPlayerIdOnBind() {
        return this.playerIdOnBind;
    }

    /**
     * 设置绑定时候的playerid
     */
    public void setPlayerIdOnBind(String playerId) {
        // 原来的playerid和新的playerid不一致,需要重新上传
        if (TextUtils.isEmpty(this.playerIdOnBind) || TextUtils.isEmpty(playerId) || !this.playerIdOnBind.equals(playerId)) {
            // Resets the flag when either id is empty or they differ. For example, stored "p1" and
            // new "p1" keep the flag, while stored null and new "p1", or "p1" then "p2", clear it.
            setTokenUploaded(false);
        }
        this.playerIdOnBind = playerId;
        // The id is stored even when it did not change.
        SharedPrefsHelper.put(prefs, "playerid_on_bind", this.playerIdOnBind);
    }
	
}
