/*
 * Checks that a boot-completed broadcast makes the app refresh its stored tiles, and that a tile
 * whose image is a file path waits for the image-read permission. Each boot sends the broadcast,
 * drains the main looper so the receiver runs, then runs the helper service so its queued
 * refreshes happen.
 */
package com.zenrotro.quicktask.receivers;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.tile.Tile2;

import static com.zenrotro.quicktask.TaskerHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * After boot, BootReceiver has HelperService ask every stored tile to refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootRefreshesTilesAndCustomImagesWaitForPermission() {
        final Tile2 alpha = addTile("alpha", "Alpha", "account", 0);
        final Tile2 beta = addTile("beta", "Beta", "file:///sdcard/beta.png", 1);
        // The lists are compared whole, so both which tile services were refreshed and their order
        // count.
        final List<String> refreshed = recordRefreshes();

        boot();
        assertEquals(Arrays.asList(service(alpha)), refreshed);

        // Cleared so the second boot is judged alone; once the permission is granted, the
        // file-image tile is refreshed along with the account-image one.
        refreshed.clear();
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        boot();
        assertEquals(Arrays.asList(service(alpha), service(beta)), refreshed);
    }

    private static void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        runHelperService();
    }
}
