/*
 * Wraps the "ngds_general_config" shared preferences, which store the device id and the logged-in
 * player id. getInstance keeps the first instance it creates, so the preferences are opened once,
 * from the first context passed in.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class GeneralConfig  implements Endpoints {
    private SharedPreferences prefs;
    private static GeneralConfig instance;

    private GeneralConfig(Context context) {
        prefs = context.getSharedPreferences("ngds_general_config", Context.MODE_PRIVATE);
    }

    public static GeneralConfig getInstance(Context context) {
        if (null == instance) {
            instance = new GeneralConfig(context);
        }

        return instance;
    }


    public void saveDeviceId(String deviceId) {
        SharedPrefsHelper.put(prefs, "device_id", deviceId);
    }

    /**
     * Prefers the stored id. When none is stored, it asks DeviceIdProvider and saves the answer
     * only if it is non-empty, so an empty answer is requested again on the next call. A null
     * context gives null even when an id is stored.
     */
    public String loadDeviceId(Context context) {
        if (null == context) {
            return null;
        }
        String deviceId = prefs.getString("device_id", null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceIdProvider.get(context);
            if (!TextUtils.isEmpty(deviceId)) {
                saveDeviceId(deviceId);
            }
        }
        return deviceId;
    }

    public void savePlayerId(String playerId) {
        SharedPrefsHelper.put(prefs, "player_id", playerId);
    }

    public void clearPlayerId() {
        SharedPrefsHelper.remove(prefs, "player_id");
    }


}
