/*
 * Builds and checks the bundle that queries a list of tiles, carrying the version code, tile
 * names, an events value and the operation index; it is the only operation a non-full registry
 * accepts.
 */
package tile.extras;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class QueryTile implements TileOperation {
    public static Bundle createBundle(final Context context, final ArrayList<String> tiles, final int events) {
        final Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.quicktask.extra.INT_VERSION_CODE", util.AppVersion.getVersionCode(context));
        bundle.putStringArrayList("com.zenrotro.quicktask.extra.TILES", tiles);
        bundle.putInt("com.zenrotro.quicktask.extra.EVENTS", events);
        bundle.putInt("com.zenrotro.quicktask.extra.OPERATION", OperationType.QUERY_TILE.ordinal());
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

        // events are only required from version code 2 on
        if (!message.containsKey("com.zenrotro.quicktask.extra.TILES") ||
            (message.getInt("com.zenrotro.quicktask.extra.INT_VERSION_CODE") > 1 && !message.containsKey("com.zenrotro.quicktask.extra.EVENTS"))) {
            return false;
        }

        // Three keys are enough, so a version-1 bundle with version code, tiles and operation but
        // no events passes.
        return message.keySet().size() >= 3;
    }

    @Override
    public OperationType getOperation() {
        return OperationType.QUERY_TILE;
    }
}
