/*
 * Sets up the settings screen and, on first creation, runs a one-way chain of permission requests:
 * runtime permissions, then a primary storage grant, then an SD card grant, ending with a battery
 * optimization request. Each state's whenEnter callback either triggers the next event at once or
 * launches a system screen, and onRequestPermissionsResult or onActivityResult triggers the event
 * when that screen returns. A runtime denial jumps straight to the battery step. Request code 1 is
 * used for runtime permissions, 2 for primary storage and 3 for the SD card, whether the request
 * comes from the chain or from a settings click.
 */
package com.zenrotro.quicktask.ui;

import storage.StorageAccess;
import storage.StorageRoot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.zenrotro.quicktask.R;

import app.ui.SettingsFragment;

import permissions.PermissionHelper;
import permissions.PermissionHelperProvider;

import java.util.HashMap;
import java.util.Map;

import flow.PermissionFactory;
import flow.PermissionFlow;
import flow.PermissionRequest;
import flow.PermissionStep;

/**
 * Main user interface of the app. This activity manages app preferences
 * and handles permissions.
 */
public class MainActivity extends Activity implements PermissionHelperProvider, Preference.OnPreferenceClickListener {

    /**
     * Named states of the permission chain, each given a whenEnter callback in
     * setupPermissionFlow.
     */
    private final PermissionRequest askPermission = PermissionFactory.state("ASK_PERMISSION");
    private final PermissionRequest askDoze = PermissionFactory.state("ASK_DOZE");
    private final PermissionRequest askPrimaryStorage = PermissionFactory.state("ASK_PRIMARY_STORAGE");
    private final PermissionRequest askSdStorage = PermissionFactory.state("ASK_SD_STORAGE");

    /**
     * Events that move the chain between the states above; they are triggered from the state
     * callbacks and from the result handlers below.
     */
    private final PermissionStep permissionSuccess = PermissionFactory.event();
    private final PermissionStep permissionFailure = PermissionFactory.event();
    private final PermissionStep primaryGranted = PermissionFactory.event();
    private final PermissionStep sdcardGranted = PermissionFactory.event();

    /**
     * Built in setupPermissionFlow; its state is saved in onSaveInstanceState and restored in
     * onCreate, so a recreated activity resumes the chain instead of restarting it.
     */
    private PermissionFlow permissionController;
    /**
     * Final and created in the constructor, so it exists before onCreate and can be handed out
     * through getPermissionHelper at any time.
     */
    private final PermissionHelper requestHelper;
    private StorageAccess storageAccess;

    /**
     * Returns true when the chain may move on without waiting: the saved "defroot" root is still
     * accessible, or the picker could not be started. Returns false after launching the picker
     * with code 2, which leaves onActivityResult to trigger primaryGranted.
     */
    private boolean requestPrimaryStorage() {
        StorageRoot uriRoot;

        uriRoot = storageAccess.getRoot("defroot");
        if (uriRoot != null && uriRoot.isAccessible(this))
            return true;

        try {
            Intent intent = storageAccess.getPrimaryStorageIntent(this);
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            // If the intent cannot be built or no activity handles it, the step is skipped rather
            // than blocking the chain.
            return true;
        }

        return false;
    }

    /**
     * Same contract as requestPrimaryStorage, with code 3 and the "defsdcard" root; a null intent
     * also counts as done, so a device without a card moves on.
     */
    private boolean requestSdCardStorage() {
        Intent intent;

        //SD card access is requested only on API >= 29
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return true;

        StorageRoot sdcard = storageAccess.getRoot("defsdcard");
        if (sdcard != null && sdcard.isAccessible(this))
            return true;

        intent = storageAccess.getSdCardIntent(this);
        if (intent == null)
            return true;

        try {
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            return true;
        }

        return false;
    }

    private void setupPermissionFlow() {

        // From askPermission, failure ends at askDoze; success leads to askPrimaryStorage,
        // primaryGranted to askSdStorage, and sdcardGranted ends at askDoze, so the battery
        // request is reached on either branch.
        permissionController = PermissionFactory.from(askPermission, "main")
                .transit(permissionFailure.finish(askDoze),
                        permissionSuccess.to(askPrimaryStorage)
                                .transit(primaryGranted.to(askSdStorage)
                                        .transit(sdcardGranted.finish(askDoze))))
                .build();

        // On API 33 and later, notification and media permissions replace READ_EXTERNAL_STORAGE.
        // Only the images or external storage entry carries a reason string resource; the others
        // pass 0.
        askPermission.whenEnter((r, c) -> {
            Map<String, Integer> permissions = new HashMap<>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.put(Manifest.permission.POST_NOTIFICATIONS, 0);
                permissions.put(Manifest.permission.READ_MEDIA_IMAGES, R.string.reason_read_external_storage);
                permissions.put(Manifest.permission.READ_MEDIA_VIDEO, 0);
                permissions.put(Manifest.permission.READ_MEDIA_AUDIO, 0);
            } else {
                permissions.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.reason_read_external_storage);
            }

            // A true result triggers success at once without waiting for
            // onRequestPermissionsResult; otherwise that callback decides the branch.
            if (requestHelper.requestPermissions(permissions, 1))
                permissionSuccess.trigger(permissionController.getContext());
        });

        // Once the user has cancelled the picker, primary_no_grant is set, and later runs pass
        // this step without asking again.
        askPrimaryStorage.whenEnter((r, c) -> {
            if (PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("primary_no_grant", false)) {
                primaryGranted.trigger(c);
            } else {
                if (requestPrimaryStorage())
                    primaryGranted.trigger(c);
            }
        });

        askSdStorage.whenEnter((r, c) -> {
            if (PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("sdcard_no_grant", false)) {
                sdcardGranted.trigger(c);
            } else {
                if (requestSdCardStorage())
                    sdcardGranted.trigger(c);
            }
        });

        // Final state of both branches; it only shows the battery screen.
        askDoze.whenEnter((r, c) -> {
            requestBatteryOptimizationExemption();
        });

    }

    public MainActivity() {
        requestHelper = new PermissionHelper(this);
    }

    /**
     * Ask user to disable battery optimizations
     */
    @SuppressLint("BatteryLife")
    private void requestBatteryOptimizationExemption() {

        Intent intent = new Intent();
        String packageName = getPackageName();

        // Asks only when the app is not already exempt; a null PowerManager skips the request.
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            Uri appUri = Uri.parse("package:" + packageName);
            intent.setData(appUri);
            // A failure to open the settings screen is ignored, since this is the last step of the
            // chain.
            try {
                startActivity(intent);
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any result, including cancel, triggers primaryGranted, so the chain never stalls here.
        // OK saves the grant under "defroot"; cancel sets primary_no_grant so later runs skip the
        // picker.
        if (requestCode == 2) {
            //Primary storage
            if (resultCode == RESULT_OK)
                storageAccess.saveRoot(this, "defroot", data);
            if (resultCode == RESULT_CANCELED)
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean("primary_no_grant", true)
                        .apply();
            primaryGranted.trigger(permissionController.getContext());
            return;
        }

        // Mirrors the primary case, using "defsdcard" and sdcard_no_grant.
        if (requestCode == 3) {
            //SD Card
            if (resultCode == RESULT_OK)
                storageAccess.saveRoot(this, "defsdcard", data);
            if (resultCode == RESULT_CANCELED)
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean("sdcard_no_grant", true)
                        .apply();
            sdcardGranted.trigger(permissionController.getContext());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With readAgain false, defaults are applied only if they have not been applied before.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        // The chain only reads storageAccess once a state is entered, and start() below runs after
        // storageAccess is assigned.
        setupPermissionFlow();

        storageAccess = new StorageAccess(this);

        // On recreation the fragment manager restores the settings fragment, and the chain resumes
        // from saved state instead of starting over.
        if (savedInstanceState == null) {
            Fragment settingsFragment = new SettingsFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(android.R.id.content, settingsFragment, "settingsFrag");
            fragmentTransaction.commit();
            permissionController.start();
        } else {
            permissionController.restoreState(savedInstanceState);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean onPreferenceClick(Preference preference) {
        Intent intent;
        StorageRoot uriRoot;

        // Unlike the chain, manual grants ignore the no_grant flags and tell the user when access
        // already exists; results return through onActivityResult with the same codes.
        switch (preference.getKey()) {
            case "grant_primary":
                uriRoot = storageAccess.getRoot("defroot");
                if (uriRoot != null && uriRoot.isAccessible(this)) {
                    Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                } else {
                    intent = storageAccess.getPrimaryStorageIntent(this);
                    startActivityForResult(intent, 2);
                }
                return true;
            case "grant_sdcard":
                uriRoot = storageAccess.getRoot("defsdcard");
                if (uriRoot != null && uriRoot.isAccessible(this)) {
                    Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                } else {
                    intent = storageAccess.getSdCardIntent(this);
                    if (intent == null) {
                        Toast.makeText(this, R.string.sdcard_not_found, Toast.LENGTH_SHORT).show();
                    } else {
                        startActivityForResult(intent, 3);
                    }
                }
                return true;
        }

        return false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // A single denial is enough to take the failure branch; an empty grantResults array skips
        // the loop and counts as success.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionFailure.trigger(permissionController.getContext());
                return;
            }
        }

        //All permissions granted
        permissionSuccess.trigger(permissionController.getContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Runs after the super call so that the flow's entries go into the same bundle onCreate
        // reads back.
        permissionController.saveState(state);
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        return requestHelper;
    }

}
