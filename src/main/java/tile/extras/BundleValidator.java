package tile.extras;

import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps a malformed incoming intent or bundle (for example one holding a class this app cannot
 * unparcel) from crashing the app: whatever cannot be read is dropped, so later reads see nothing.
 */
public final class BundleValidator {

    private BundleValidator() {
    }

    /**
     * Removes all extras of the intent when they cannot be read.
     *
     * @return true if the extras were removed
     */
    public static boolean validateIntent(final Intent intent) {
        if (intent == null) {
            return false;
        }
        if (isReadable(intent.getExtras())) {
            return false;
        }
        intent.replaceExtras((Bundle) null);
        return true;
    }

    /**
     * Clears the bundle when its values cannot be read.
     *
     * @return true if the bundle was cleared
     */
    public static boolean validateBundle(final Bundle bundle) {
        if (bundle == null || isReadable(bundle)) {
            return false;
        }
        bundle.clear();
        return true;
    }

    /**
     * Reads every value, which unparcels the bundle and any lazily kept value in it.
     */
    @SuppressWarnings("deprecation")
    private static boolean isReadable(final Bundle bundle) {
        if (bundle == null) {
            return true;
        }
        try {
            for (final String key : bundle.keySet()) {
                bundle.get(key);
            }
            return true;
        } catch (final RuntimeException e) {
            return false;
        }
    }
}
