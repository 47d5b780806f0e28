/*
 * Static helpers that map a slot number to the component <package>.services.tiles.TileService<n>
 * and then enable, disable, query or refresh that tile service. Every helper acts only on Android
 * N and later. Enabling and disabling use DONT_KILL_APP, so changing the setting does not stop the
 * running app.
 */
package com.zenrotro.quicktask.services.tiles;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.quicksettings.TileService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class QuickTileUtils {


    public static void bindTile(Context c, int serviceNumber) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && serviceNumber >= 0) {
            PackageManager pm = c.getPackageManager();
            // For example, package p and number 5 give the class name
            // p.services.tiles.TileService5.
            String className = c.getPackageName() + ".services.tiles.TileService" + serviceNumber;
            pm.setComponentEnabledSetting(new ComponentName(c, className), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    public static boolean isTileBound(Context c, int serviceNumber) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && serviceNumber >= 0) {
            PackageManager pm = c.getPackageManager();
            String className = c.getPackageName() + ".services.tiles.TileService" + serviceNumber;
            return pm.getComponentEnabledSetting(new ComponentName(c, className)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            // Below N there are no Quick Settings tiles, so every slot is reported as bound.
            return true;
        }
    }

    public static void requestListeningState(Context c, int serviceNumber) {
        // Runs only for positive slot numbers on N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && serviceNumber > 0) {
            String className = c.getPackageName() + ".services.tiles.TileService" + serviceNumber;
            try {
                // Loading the class yields an explicit intent, and a missing class throws, which
                // is caught so nothing is sent.
                Class<?> serviceClass = Class.forName(className);
                Intent refresh = new Intent(c, serviceClass);
                refresh.setAction(QuickTileService.ACTION_REFRESH);
                // Delivers ACTION_REFRESH synchronously to the registered receivers before asking
                // the system to bind the tile for listening.
                LocalBroadcastManager.getInstance(c).sendBroadcastSync(refresh);
                TileService.requestListeningState(c, new ComponentName(c, className));
            } catch (Exception ignore) {
            }
        }
    }

    public static void unbindTile(Context c, int serviceNumber) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && serviceNumber >= 0) {
            PackageManager pm = c.getPackageManager();
            String className = c.getPackageName() + ".services.tiles.TileService" + serviceNumber;
            pm.setComponentEnabledSetting(new ComponentName(c, className), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private QuickTileUtils() {
        super();
    }
}
