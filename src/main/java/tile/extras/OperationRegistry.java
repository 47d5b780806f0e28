/*
 * Maps operation ordinals to validators and checks incoming bundles. A bundle must carry an int
 * version code and an operation index registered here, then pass that operation's own isValid. A
 * registry built with full accepts the hide, label, image and info operations; otherwise it
 * accepts only tile queries.
 */
package tile.extras;

import android.os.Bundle;
import android.util.SparseArray;

public final class OperationRegistry {
    private SparseArray<TileOperation> operations;

    public OperationRegistry(final boolean full) {
        operations = new SparseArray<>();

        // The two sets never overlap: a full registry has no QUERY_TILE entry.
        if (!full) {
            final TileOperation queryTile = new QueryTile();
            operations.put(queryTile.getOperation().ordinal(), queryTile);
            return;
        }

        final TileOperation hideTile = new HideTile();
        operations.put(hideTile.getOperation().ordinal(), hideTile);

        final TileOperation changeLabel = new ChangeLabel();
        operations.put(changeLabel.getOperation().ordinal(), changeLabel);

        final TileOperation changeImage = new ChangeImage();
        operations.put(changeImage.getOperation().ordinal(), changeImage);

        final TileOperation getTileInfo = new GetTileInfo();
        operations.put(getTileInfo.getOperation().ordinal(), getTileInfo);
    }

    public boolean isBundleValid(final Bundle message) {
        if (message == null) {
            return false;
        }

        if (!message.containsKey("com.zenrotro.quicktask.extra.OPERATION")) {
            return false;
        }

        if (!message.containsKey("com.zenrotro.quicktask.extra.INT_VERSION_CODE")) {
            return false;
        }

        // differing defaults reveal a version code that is not stored as an int
        final int versionCode = message.getInt("com.zenrotro.quicktask.extra.INT_VERSION_CODE", 0);
        if (versionCode != message.getInt("com.zenrotro.quicktask.extra.INT_VERSION_CODE", 1)) {
            return false;
        }

        // The key is known to exist, so -1 here means a value that is not an int.
        final int index = message.getInt("com.zenrotro.quicktask.extra.OPERATION", -1);
        if (index == -1) {
            return false;
        }

        // Keys are OperationType ordinals, e.g. CHANGE_LABEL is 2; an ordinal that is not
        // registered yields null and is rejected.
        final TileOperation operation = operations.get(index);
        if (operation == null) {
            return false;
        }

        return operation.isValid(message);
    }
}
