/*
 * Each operation checks its own bundle and reports its type for registry lookup.
 */
package tile.extras;

import android.os.Bundle;

public interface TileOperation {
    boolean isValid(Bundle message);

    OperationType getOperation();
}
