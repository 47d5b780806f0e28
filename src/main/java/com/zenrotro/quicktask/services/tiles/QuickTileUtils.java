package com.zenrotro.quicktask.services.tiles;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.quicksettings.TileService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Enables, disables and wakes the numbered TileService components by building their class names
 * from the number.
 */
public class QuickTileUtils {


    public static void bindTile(Context c, int serviceNumber) {
        if (Build.VERSION.SDK_INT >= 24 && serviceNumber >= 0) {
            PackageManager pm = c.getPackageManager();
            // Enabling the component makes the tile available in the quick settings editor;
            // DONT_KILL_APP keeps the process running.
            String componentName = c.getPackageName() + ".services.tiles.TileService" + String.valueOf(serviceNumber);
            pm.setComponentEnabledSetting(new ComponentName(c, componentName), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    public static boolean isTileBound(Context c, int serviceNumber) {
        if (Build.VERSION.SDK_INT >= 24 && serviceNumber >= 0) {
            PackageManager pm = c.getPackageManager();
            String componentName = c.getPackageName() + ".services.tiles.TileService" + String.valueOf(serviceNumber);
            // Only an explicit enabled state counts; the default manifest state returns false.
            return pm.getComponentEnabledSetting(new ComponentName(c, componentName)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            // Below API 24 there are no tiles, so every tile is reported bound.
            return true;
        }
    }

    public static void requestListeningState(Context c, int serviceNumber) {
        // Requires a number above 0, unlike bind and unbind, which accept 0.
        if (Build.VERSION.SDK_INT >= 24 && serviceNumber > 0) {
            String componentName = c.getPackageName() + ".services.tiles.TileService" + String.valueOf(serviceNumber);
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(componentName);
                Intent refresh = new Intent(c, serviceClass);
                refresh.setAction(QuickTileService.ACTION_REFRESH);
                // The refresh is delivered synchronously to receivers of already running tile
                // services before listening is requested.
                LocalBroadcastManager.getInstance(c).sendBroadcastSync(refresh);
                TileService.requestListeningState(c, new ComponentName(c, componentName));
            } catch (Exception ignore) {
            }
        }
    }

    public static void unbindTile(Context c, int serviceNumber) {
        if (Build.VERSION.SDK_INT >= 24 && serviceNumber >= 0) {
            PackageManager pm = c.getPackageManager();
            String componentName = c.getPackageName() + ".services.tiles.TileService" + String.valueOf(serviceNumber);
            // Disabling the component removes the tile from quick settings.
            pm.setComponentEnabledSetting(new ComponentName(c, componentName), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private QuickTileUtils() {
        super();
    }
}
