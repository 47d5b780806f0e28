/*
 * Builds and checks the bundle that changes a tile's label and optional subtext. createBundle
 * writes the version code, tile, label, subtext when given and operation index; isValid requires
 * the version code, tile and label.
 */
package tile.extras;

import android.content.Context;
import android.os.Bundle;

public class ChangeLabel implements TileOperation {

    public static Bundle createBundle(final Context context, final String tileName, final String label,
        final String subtext) {
        final Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.quicktask.extra.INT_VERSION_CODE", util.AppVersion.getVersionCode(context));
        bundle.putString("com.zenrotro.quicktask.extra.TILE", tileName);
        bundle.putString("com.zenrotro.quicktask.extra.LABEL", label);
        // A null subtext leaves the key out, giving a four-key bundle that still passes isValid.
        if (subtext != null) {
            bundle.putString("com.zenrotro.quicktask.extra.SUBTEXT", subtext);
        }
        bundle.putInt("com.zenrotro.quicktask.extra.OPERATION", OperationType.CHANGE_LABEL.ordinal());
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

        if (!message.containsKey("com.zenrotro.quicktask.extra.TILE") ||
            !message.containsKey("com.zenrotro.quicktask.extra.LABEL")) {
            return false;
        }

        // Four is the count without subtext, so bundles with or without subtext both pass; one
        // with subtext has five keys.
        return message.keySet().size() >= 4;
    }

    @Override
    public OperationType getOperation() {
        return OperationType.CHANGE_LABEL;
    }
}
