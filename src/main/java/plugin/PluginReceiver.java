package plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import tile.extras.OperationRegistry;

/**
 * Base of the plug-in receivers: checks incoming bundles against the operations of its mode and
 * reports success or failure of an ordered broadcast to the host.
 */
public abstract class PluginReceiver extends BroadcastReceiver {

    /**
     * Validates bundles against the operations this receiver handles; subclasses call
     * {@code operationRegistry.isBundleValid(bundle)}.
     */
    protected final OperationRegistry operationRegistry;

    /**
     * @param full true for the fire (setting) operations, false for the tile query condition
     */
    protected PluginReceiver(final boolean full) {
        operationRegistry = new OperationRegistry(full);
    }

    /**
     * Sets the result code of an ordered broadcast: OK, or the host's failure code 2.
     */
    protected void setSuccess(final boolean success) {
        if (isOrderedBroadcast()) {
            setResultCode(success ? Activity.RESULT_OK : 2);
        }
    }

    /**
     * Starts a service that goes to the foreground itself: from O on through
     * startForegroundService, before that as a plain service.
     */
    public static void startServiceCompat(final Context context, final Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
