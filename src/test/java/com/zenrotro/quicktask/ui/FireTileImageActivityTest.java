/*
 * Tests the change-image action from its config screen to the stored tile. One path picks a
 * bundled icon from SelectImageActivity, and a non-default state stores that icon's black variant.
 * The other asks for the image-read permission, walks a storage grant per volume, then opens the
 * document picker; firing then copies the picked file into app storage. The helpers answer the
 * permission request and build storage volumes for the storage shadow.
 */
package com.zenrotro.quicktask.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenrotro.quicktask.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.tile.Tile2;

import static com.zenrotro.quicktask.TaskerHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tasker's "change image" action, a bundled icon or a picked file, from FireTileImageActivity
 * through FireReceiver to HelperService.
 */
@RunWith(RobolectricTestRunner.class)
public class FireTileImageActivityTest {

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", 0);

    /**
     * Holds the picked PNG file for the second test; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void bundledIconTakesBlackVariantForOtherStates() throws Exception {
        final Tile2 alpha = addTile("alpha", "Alpha", "account", 0);
        final List<String> refreshed = recordRefreshes();
        FireTileImageActivity config = edit(FireTileImageActivity.class, R.id.spinnerName, null);

        config.findViewById(R.id.imageButtonSearch).performClick();
        final IntentForResult pick = shadowOf(config).getNextStartedActivityForResult();
        assertEquals(SelectImageActivity.class.getName(), pick.intent.getComponent().getClassName());
        // SelectImageActivity's result is a drawable resource id under image_result, which the
        // screen turns into the icon's name.
        shadowOf(config).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("image_result", R.drawable.account_box));
        ((Spinner) config.findViewById(R.id.spinner)).setSelection(1);
        // With spinner position 1 saved as STATE 1, the stored image becomes the icon name plus
        // _black: account_box_black.
        final Intent result = save(config);

        assertEquals("Change image alpha", result.getStringExtra(EXTRA_BLURB));
        final Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        assertEquals("account_box_black", bundle.getString(X + "IMAGE"));
        assertEquals(1, bundle.getInt(X + "STATE"));

        // Opened again, the screen shows the base name and the saved state.
        config = edit(FireTileImageActivity.class, R.id.spinnerName, bundle);
        // The reopened screen shows the name without the suffix, account_box.
        assertEquals("account_box", ((EditText) config.findViewById(R.id.editText)).getText().toString());
        assertEquals(1, ((Spinner) config.findViewById(R.id.spinner)).getSelectedItemPosition());

        fire(bundle);
        final Tile2 stored = findTile("alpha");
        assertEquals("account_box_black", stored.getImage());
        assertEquals(R.drawable.account_box_black, stored.getImageResource());
        assertEquals(1, stored.getState());
        // Firing also refreshes the tile, and alpha's service is the first refresh recorded.
        assertEquals(service(alpha), refreshed.get(0));
    }

    @Test
    public void pickedFileIsCopiedIntoAppStorage() throws Exception {
        final File png = temp.newFile("photo.png");
        Files.write(png.toPath(), PNG);
        addTile("alpha", "Alpha", "account", 0);
        final FireTileImageActivity config = edit(FireTileImageActivity.class, R.id.spinnerName, null);

        // Refused read permission: the flow stops before any picker.
        config.findViewById(R.id.imageButtonFile).performClick();
        // The request lists READ_MEDIA_IMAGES; once refused, no further activity is started for a
        // result.
        assertTrue(Arrays.asList(answerPermissions(config, false)).contains(Manifest.permission.READ_MEDIA_IMAGES));
        assertNull(shadowOf(config).getNextStartedActivityForResult());

        // Granted: primary storage grant (cancelled, remembered), SD card grant, then the picker.
        final StorageManager storage = app().getSystemService(StorageManager.class);
        // One primary volume and one removable volume with a filesystem UUID, so the screen asks
        // for a grant on each.
        shadowOf(storage).addStorageVolume(volume("emulated", true, false, null));
        shadowOf(storage).addStorageVolume(volume("1234-ABCD", false, true, "1234-ABCD"));
        config.findViewById(R.id.imageButtonFile).performClick();
        answerPermissions(config, true);
        final IntentForResult primary = shadowOf(config).getNextStartedActivityForResult();
        // Request code 4 is the primary volume's grant; cancelling it is remembered as
        // primary_no_grant and the flow goes on.
        assertEquals(4, primary.requestCode);
        shadowOf(config).receiveResult(primary.intent, Activity.RESULT_CANCELED, null);
        final IntentForResult sdCard = shadowOf(config).getNextStartedActivityForResult();
        // Request code 5 is the removable volume's grant; the tree URI it returns is stored as
        // defsdcard.
        assertEquals(5, sdCard.requestCode);
        final Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-ABCD:");
        shadowOf(config).receiveResult(sdCard.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertTrue(prefs.getBoolean("primary_no_grant", false));
        assertEquals(tree.toString(), prefs.getString("defsdcard", null));
        final IntentForResult picker = shadowOf(config).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picker returns the temporary PNG as a file URI.
        shadowOf(config).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ((Spinner) config.findViewById(R.id.spinner)).setSelection(2);
        final Bundle bundle = save(config).getBundleExtra(EXTRA_BUNDLE);
        // The bundle keeps the picked URI; the copy into app storage is made when the action
        // fires.
        assertEquals(Uri.fromFile(png).toString(), bundle.getString(X + "IMAGE"));

        fire(bundle);
        final Tile2 stored = findTile("alpha");
        final Uri copy = Uri.parse(stored.getImage());
        assertEquals("file", copy.getScheme());
        // The copy is a file URI under the app's files directory, and its bytes equal the picked
        // PNG's.
        assertTrue(copy.getPath().startsWith(app().getFilesDir().getPath() + "/"));
        assertArrayEquals(PNG, Files.readAllBytes(new File(copy.getPath()).toPath()));
        assertEquals(2, stored.getState());
        // loadIcon returning non-null shows the copied file decodes as an icon.
        assertNotNull(stored.loadIcon(app()));
    }

    /** Answers the system's permission dialog as the user would; returns the permissions asked. */
    private static String[] answerPermissions(Activity activity, boolean grant) {
        // The permission request shows up as an activity started for a result, whose extras list
        // the permission names.
        final IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        final String[] names = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        final int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granted on the app only when the answer is yes, so later permission checks agree
            // with the dialog's answer.
            shadowOf(app()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return names;
    }

    private static StorageVolume volume(String id, boolean primary, boolean removable, String fsUuid) {
        // Both paths are /storage/ plus the id, and each volume is reported mounted.
        return new StorageVolume(id, new File("/storage/" + id), new File("/storage/" + id), id, primary, removable,
                primary, false, false, 0, Process.myUserHandle(), null, fsUuid, Environment.MEDIA_MOUNTED);
    }
}
