package util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's own version, as the manifest declares it.
 */
public final class AppVersion {

    private AppVersion() {
    }

    /**
     * @return the manifest's versionCode, read through the PackageManager
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
            throw new IllegalStateException(e);
        }
    }
}
