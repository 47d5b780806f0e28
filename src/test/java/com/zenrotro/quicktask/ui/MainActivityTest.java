/*
 * Drives MainActivity the way the launcher starts it, with Robolectric shadows standing in for
 * storage volumes, granted permissions and the activities it starts. Each test launches the
 * activity, then answers its requests by calling onRequestPermissionsResult or onActivityResult
 * directly, and uses next() to see which activity was started in response. The flow the tests
 * expect runs in a fixed order: runtime permission request (code 1), primary storage picker (code
 * 2), SD card picker (code 3, only when such a volume is mounted), then the battery optimization
 * request. Answers and refusals are kept in the default shared preferences, which later launches
 * within the same test read.
 */
package com.zenrotro.quicktask.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.quicktask.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1 (start: settings list and permission flow) and the storage grants of job 2, driven through
 * MainActivity as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The runtime permissions the launch flow asks for; granting them up front makes a launch skip
     * the request and go straight to the pickers.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO};
    /**
     * Tree URI that a successful primary picker returns; the test expects its string form stored
     * under "defroot".
     */
    private static final Uri PRIMARY_TREE = DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents", "primary:");
    /**
     * Tree URI for the SD card, whose document id matches the fsUuid that addVolumes gives the
     * removable volume.
     */
    private static final Uri SDCARD_TREE = DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents", "1234-ABCD:");

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private ActivityController<MainActivity> launch() {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // setup() runs create, start, resume and visible; idling the main looper afterwards runs
        // posted work, so the first request of the flow has already been issued when launch
        // returns.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Adds the primary volume and, when asked, a mounted SD card, so that both pickers exist. */
    private void addVolumes(boolean sdcard) {
        // Volumes are added to the shadow StorageManager before launch, because the flow decides
        // from them which pickers to start.
        final StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", new File("/storage/emulated/0"),
                "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        if (sdcard) {
            shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("1234-ABCD", new File("/storage/1234-ABCD"),
                    "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                    .setIsRemovable(true).setFsUuid("1234-ABCD").build());
        }
    }

    private static IntentForResult next(Activity activity) {
        // Pops one recorded start per call and returns null once none are left, so
        // assertNull(next(...)) proves that nothing else was started.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void assertBatteryRequest(IntentForResult started) {
        assertNotNull(started);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.intent.getAction());
        // The battery request must name this app's package as a package: URI.
        assertEquals(Uri.parse("package:com.zenrotro.quicktask"), started.intent.getData());
    }

    private static void assertPicker(IntentForResult started, int requestCode) {
        assertNotNull(started);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
    }

    private static ListView settingsList(Activity activity) {
        // The settings fragment is found by its "settingsFrag" tag, and its list holds Preference
        // objects as adapter items.
        return activity.getFragmentManager().findFragmentByTag("settingsFrag").getView()
                .findViewById(android.R.id.list);
    }

    private static void clickPreference(Activity activity, String key) {
        final ListView list = settingsList(activity);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // Clicks the row as a user would, then idles the looper so the click's follow-up,
                // a picker start or a toast, has happened before the caller checks it.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing key fails the test rather than passing silently.
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void launchShowsSettingsAndAsksPermissionsThenStorageThenBattery() {
        addVolumes(true);
        final MainActivity activity = launch().get();

        final ListView list = settingsList(activity);
        final StringBuilder keys = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            final String key = ((Preference) list.getItemAtPosition(i)).getKey();
            // Rows with no key are left out, and each key is followed by a space, hence the
            // trailing space in the expected string.
            if (key != null) {
                keys.append(key).append(' ');
            }
        }
        assertEquals("manage_tiles tasker grant_primary grant_sdcard share contact other_apps license privacy ",
                keys.toString());

        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission request uses request code 1, the same code the answers later pass back.
        assertEquals(1, request.requestCode);
        final List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(PERMISSIONS)));
        next(activity); // the system's permission screen
        // The recorded permission screen is dropped first, so this shows that no picker starts
        // before the permissions are answered.
        assertNull(next(activity));

        shadowOf(app).grantPermissions(PERMISSIONS);
        final int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED
        activity.onRequestPermissionsResult(1, request.requestedPermissions, granted);
        // With every permission granted, the primary picker follows with code 2 and nothing else
        // starts alongside it.
        assertPicker(next(activity), 2);
        assertNull(next(activity));

        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(PRIMARY_TREE));
        assertEquals(PRIMARY_TREE.toString(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("defroot", null));
        // Saving the primary tree leads straight to the SD card picker, because addVolumes(true)
        // mounted one.
        assertPicker(next(activity), 3);

        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(SDCARD_TREE));
        assertEquals(SDCARD_TREE.toString(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("defsdcard", null));
        assertBatteryRequest(next(activity));
    }

    @Test
    public void refusedPermissionSkipsStorageAndAsksBattery() {
        addVolumes(true);
        final MainActivity activity = launch().get();
        final String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        final int[] results = new int[asked.length];
        // Only the first answer is denied and the rest stay 0, which is PERMISSION_GRANTED, so one
        // refusal is enough to skip both pickers.
        results[0] = PackageManager.PERMISSION_DENIED;
        next(activity); // the system's permission screen

        activity.onRequestPermissionsResult(1, asked, results);

        assertBatteryRequest(next(activity));
        assertNull(next(activity));
    }

    @Test
    public void reasonDialogComesBeforeTheRequest() {
        // With a rationale due for one of the permissions, the launch shows the reason dialog
        // instead of requesting.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_MEDIA_IMAGES, true);
        final ActivityController<MainActivity> controller = launch();
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.reason_read_external_storage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Only after the positive button, and an idle for its posted work, is the request made,
        // with all four permissions in it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(PERMISSIONS)));
    }

    @Test
    public void cancelledPickersAreRememberedOnTheNextStart() {
        addVolumes(true);
        // Permissions are granted before launch, so the first start is the primary picker rather
        // than a permission request.
        shadowOf(app).grantPermissions(PERMISSIONS);
        final MainActivity first = launch().get();
        assertPicker(next(first), 2);
        first.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertPicker(next(first), 3);
        first.onActivityResult(3, Activity.RESULT_CANCELED, null);
        assertBatteryRequest(next(first));
        // A cancelled picker sets a no_grant flag for its volume, which keeps later starts from
        // asking again.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("primary_no_grant", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sdcard_no_grant", false));

        // A second launch in the same test shares the preferences, so both pickers are skipped and
        // only the battery request is started.
        final MainActivity second = launch().get();
        assertBatteryRequest(next(second));
        assertNull(next(second));
    }

    @Test
    public void recreationKeepsTheFlowWhereItWas() {
        // Without an SD card the flow has one picker, so the primary result leads straight to the
        // battery request.
        addVolumes(false);
        shadowOf(app).grantPermissions(PERMISSIONS);
        final ActivityController<MainActivity> controller = launch();
        assertPicker(next(controller.get()), 2);

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        final MainActivity recreated = controller.get();
        // Recreation does not start the picker a second time, yet the result below still reaches
        // the recreated instance and continues from the primary step.
        assertNull(next(recreated));

        recreated.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(PRIMARY_TREE));
        assertBatteryRequest(next(recreated));

        // Rotated after the last step, the finished flow starts nothing new.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next(controller.get()));
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void grantByHandOpensPickerThenSaysAlreadyGranted() {
        addVolumes(false);
        shadowOf(app).grantPermissions(PERMISSIONS);
        final MainActivity activity = launch().get();
        // With no SD card, the cancelled picker moves the flow on to its end, and the loop drains
        // whatever it started so that later checks see only the clicks.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        while (next(activity) != null) {
            // drop what the flow started
        }

        clickPreference(activity, "grant_sdcard");
        // No SD card was mounted, so this preference only shows a toast.
        assertEquals(app.getString(R.string.sdcard_not_found), ShadowToast.getTextOfLatestToast());

        clickPreference(activity, "grant_primary");
        assertPicker(next(activity), 2);
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(PRIMARY_TREE));
        // A grant started by hand stores the tree but does not go on to the battery request.
        assertNull(next(activity));

        clickPreference(activity, "grant_primary");
        // Once a tree is stored, a second click shows a toast and starts no picker.
        assertEquals(app.getString(R.string.already_granted), ShadowToast.getTextOfLatestToast());
        assertNull(next(activity));
    }
}
