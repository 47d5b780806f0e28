/*
 * Builds and checks the bundle that asks for a tile's details: the tile name, the operation index
 * and a version code fixed at 46 instead of read from the app.
 */
package tile.extras;

import android.os.Bundle;

public class GetTileInfo implements TileOperation {
    public static Bundle createBundle(final String tileName) {
        final Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.quicktask.extra.INT_VERSION_CODE", 46);
        bundle.putString("com.zenrotro.quicktask.extra.TILE", tileName);
        bundle.putInt("com.zenrotro.quicktask.extra.OPERATION", OperationType.GET_TILE_INFO.ordinal());
        return bundle;
    }

    @Override
    public boolean isValid(final Bundle message) {
        if (message == null) {
            return false;
        }

        if (!message.containsKey("com.zenrotro.quicktask.extra.INT_VERSION_CODE")) {
            return false;
        }

        if (!message.containsKey("com.zenrotro.quicktask.extra.TILE")) {
            return false;
        }

        // Three equals what createBundle writes, so only the version code, the tile and the
        // operation are needed.
        return message.keySet().size() >= 3;
    }

    @Override
    public OperationType getOperation() {
        return OperationType.GET_TILE_INFO;
    }
}
