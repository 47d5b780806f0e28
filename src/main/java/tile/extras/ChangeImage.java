/*
 * Builds and checks the bundle that sets a tile's image and state. createBundle writes the version
 * code, tile name, image, state and operation index; isValid requires the tile, image and state
 * keys and at least five keys in all.
 */
package tile.extras;

import android.content.Context;
import android.os.Bundle;

public class ChangeImage implements TileOperation {

    public static Bundle createBundle(final Context context, final String tileName, final String image, final int state) {
        final Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.quicktask.extra.INT_VERSION_CODE", util.AppVersion.getVersionCode(context));
        bundle.putString("com.zenrotro.quicktask.extra.TILE", tileName);
        bundle.putString("com.zenrotro.quicktask.extra.IMAGE", image);
        bundle.putInt("com.zenrotro.quicktask.extra.STATE", state);
        bundle.putInt("com.zenrotro.quicktask.extra.OPERATION", OperationType.CHANGE_IMAGE.ordinal());
        return bundle;
    }

    @Override
    public boolean isValid(final Bundle message) {
        if (message == null) {
            return false;
        }

        if (!message.containsKey("com.zenrotro.quicktask.extra.TILE") ||
            !message.containsKey("com.zenrotro.quicktask.extra.IMAGE") ||
            !message.containsKey("com.zenrotro.quicktask.extra.STATE")) {
            return false;
        }

        // Five equals the keys createBundle writes; the version code and operation keys are
        // checked by OperationRegistry, not here.
        return message.keySet().size() >= 5;
    }

    @Override
    public OperationType getOperation() {
        return OperationType.CHANGE_IMAGE;
    }
}
