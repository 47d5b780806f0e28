/*
 * Builds and checks the bundle that sets a tile's hidden state, carrying the version code, tile
 * name, a hide flag and the operation index.
 */
package tile.extras;

import android.content.Context;
import android.os.Bundle;

public class HideTile implements TileOperation {

    public static Bundle createBundle(final Context context, final String tileName, final boolean hide) {
        final Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.quicktask.extra.INT_VERSION_CODE", util.AppVersion.getVersionCode(context));
        bundle.putString("com.zenrotro.quicktask.extra.TILE", tileName);
        bundle.putBoolean("com.zenrotro.quicktask.extra.HIDE", hide);
        bundle.putInt("com.zenrotro.quicktask.extra.OPERATION", OperationType.HIDE_TILE.ordinal());
        return bundle;
    }

    @Override
    public boolean isValid(final Bundle message) {
        if (message == null) {
            return false;
        }

        // Only the presence of these keys is tested; their values are not looked at here.
        if (!message.containsKey("com.zenrotro.quicktask.extra.TILE") ||
            !message.containsKey("com.zenrotro.quicktask.extra.HIDE")) {
            return false;
        }

        // Four matches createBundle's keys; the version code itself is checked only by
        // OperationRegistry.isBundleValid.
        return message.keySet().size() >= 4;
    }

    @Override
    public OperationType getOperation() {
        return OperationType.HIDE_TILE;
    }
}
