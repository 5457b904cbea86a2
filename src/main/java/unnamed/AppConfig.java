package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app id and key that the game app gives in its manifest's application meta-data
 * (NGDS_APP_ID, NGDS_APP_KEY). Null when they are missing.
 */
public class AppConfig {

    public static String getAppId(Context context) {
        return getMetaData(context, "NGDS_APP_ID");
    }

    public static String getAppKey(Context context) {
        return getMetaData(context, "NGDS_APP_KEY");
    }

    private static String getMetaData(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A numeric value is kept in the Bundle as a number, not a String.
            Object value = null == metaData ? null : metaData.get(name);
            return null == value ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
