/*
 * Enum singleton giving the game's package name and its versionName from the package manager, or
 * null when the package lookup fails.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The game's package name and version name.
 */
public enum DeviceInfoProvider {
    INSTANCE;

    public String getApkName(Context context) {
        return context.getPackageName();
    }

    public String getApkVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
