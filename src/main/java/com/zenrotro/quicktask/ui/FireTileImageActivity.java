/*
 * Edit screen that picks a tile, a target state and an image, and packs them through
 * ChangeImage.createBundle. The image text is either a resource name chosen through
 * SelectImageActivity or a file or content URI from the system document picker. Before the picker
 * opens, a PermissionFlow walks through read permission, then primary storage access, then SD card
 * access. Each step advances through an event, either at once or from onRequestPermissionsResult
 * or onActivityResult, and a denied read permission ends in the abort state. Request codes tie
 * launches to results: 1 image search, 2 document picker, 4 primary storage, 5 SD card.
 */
package com.zenrotro.quicktask.ui;

import storage.StorageAccess;
import storage.StorageRoot;

import app.ui.BaseLocaleActivity;
import app.ui.TileLoader;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.quicktask.R;

import app.tile.Tile2;

import permissions.PermissionHelper;
import permissions.PermissionHelperProvider;

import iconpicker.TileOption;

import tile.extras.ChangeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flow.FlowContext;
import flow.PermissionFactory;
import flow.PermissionFlow;
import flow.PermissionRequest;
import flow.PermissionStep;

public class FireTileImageActivity extends BaseLocaleActivity
	implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<Tile2>>, PermissionHelperProvider
{
	private EditText imageEdit;
	private Spinner spinner;
    private Spinner optionSpinner;
    private ArrayAdapter<Tile2> adapter;
    private String tileName;

    /**
     * Built in setupPermissions before its first use; its state goes into the saved bundle and is
     * restored on recreation.
     */
    private PermissionFlow permissionFlow;
    private StorageAccess storageAccess;

    /**
     * States of the flow, entered in this order on success; abortRequest is the end state after a
     * read denial.
     */
    private PermissionRequest readPermission = PermissionFactory.state("ASK_PERMISSION");
    private PermissionRequest primaryStorageRequest = PermissionFactory.state("ASK_PRIMARY_STORAGE");
    private PermissionRequest sdStorageRequest = PermissionFactory.state("ASK_SD_STORAGE");
    private PermissionRequest filePickRequest = PermissionFactory.state("SHOW_FILE_POCK");
    private PermissionRequest abortRequest = PermissionFactory.state("ABORT");

    /**
     * Events that move the flow between the states above; each is triggered by the handlers
     * further down.
     */
    private PermissionStep readGranted = PermissionFactory.event();
    private PermissionStep readDenied = PermissionFactory.event();
    private PermissionStep primaryGranted = PermissionFactory.event();
    private PermissionStep sdGranted = PermissionFactory.event();

    private PermissionHelper permissionHelper = new PermissionHelper(this);

    @Override
    protected Bundle getPluginBundle()
	{
        String name = ((Tile2) spinner.getSelectedItem()).getName();
        String image = imageEdit.getText().toString();
        boolean isResourceName = true;

        // Before API level N every value counts as a resource name; from N on, a file or content
        // URI is kept as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
		    try
            {
                Uri uri = Uri.parse(imageEdit.getText().toString());

                if ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme()))
				{
				    isResourceName = false;
				}
            }
            catch (Exception e) {}
        }


        // Example: resource name "ic_a" with the disabled option (value 1) becomes "ic_a_black".
        // The enabled option (0) or a URI leaves it unchanged.
        if (((TileOption)optionSpinner.getSelectedItem()).getValue() != 0 && isResourceName)
		{
			image += "_black";
		}

        return ChangeImage.createBundle(this, name, image, ((TileOption)optionSpinner.getSelectedItem()).getValue());
    }
	
	@Override
	protected List<String> getVariableReplaceKeys()
	{
		List<String> replaceKeys = new ArrayList<>();
		replaceKeys.add("com.zenrotro.quicktask.extra.IMAGE");
		
		return replaceKeys;
	}

    @Override
    protected void onPluginCreate(Bundle savedInstanceState, Bundle bundle)
    {
	    setContentView(R.layout.fire_image_activity);
        ImageButton imageButton = (ImageButton)findViewById(R.id.imageButtonSearch);

        imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.imageButtonFile);

        if (imageButton != null)
		{
		    imageButton.setOnClickListener(this);
        }

        imageEdit = (EditText)findViewById(R.id.editText);
		spinner = (Spinner)findViewById(R.id.spinnerName);
		optionSpinner = (Spinner)findViewById(R.id.spinner);

		imageButton = (ImageButton)findViewById(R.id.imageButtonVar);
		linkButton(imageButton, imageEdit);
		imageButton.setOnClickListener(this);

        // Option values are 0 enabled, 1 disabled and 2 unavailable; the last is offered only from
        // API level N.
        ArrayList<TileOption> list = new ArrayList<>();

        list.add(new TileOption(getString(R.string.state_enabled), 0));
        list.add(new TileOption(getString(R.string.state_disabled), 1));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            list.add(new TileOption(getString(R.string.state_unavailable), 2));
        }

        ArrayAdapter<TileOption> optionAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, list);
        optionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        optionSpinner.setAdapter(optionAdapter);

        // The flow must exist before restoreState below and before any click on the file button.
        setupPermissions();

        storageAccess = new StorageAccess(this);

        if (savedInstanceState == null)
        {
            if (isBundleValid(bundle))
            {
                tileName = bundle.getString("com.zenrotro.quicktask.extra.TILE");
                String t = bundle.getString("com.zenrotro.quicktask.extra.IMAGE", "");

                // Undoes the suffix added in getPluginBundle so the field shows the base name:
                // "ic_a_black" loses its last six characters and becomes "ic_a".
                if (t.endsWith("_black"))
                {
                    t = t.substring(0, t.length() - 6);
                }

                imageEdit.setText(t);

                int n = bundle.getInt("com.zenrotro.quicktask.extra.STATE");
                optionSpinner.setSelection( TileOption.findPosition(optionAdapter, n) );
            }
        }
        else
        {
            // Resumes the flow where it stood, for example while it is waiting for a storage
            // access result.
            permissionFlow.restoreState(savedInstanceState);
        }
		
		getLoaderManager().initLoader(0, null, this);
    }

    private void setupPermissions()
	{
        // On the read step a denial finishes in abort, and a grant moves to primary storage. A
        // primary grant moves to SD card, whose grant finishes at the file picker.
        permissionFlow = PermissionFactory.from(readPermission, "main")
                   .transit(
                           // Permessi
                           readDenied.finish(abortRequest),

                           // Permessi concessi
                           readGranted.to(primaryStorageRequest)
                           .transit(
                                   primaryGranted.to(sdStorageRequest).transit(
                                           sdGranted.finish(filePickRequest)))
                   )
                   .build();

        // Entering each state runs its handler, which either triggers the next event at once or
        // starts a request whose result triggers it later.
        readPermission.whenEnter(this::requestReadPermission);
        primaryStorageRequest.whenEnter(this::handlePrimaryStorage);
        sdStorageRequest.whenEnter(this::handleSdStorage);
        filePickRequest.whenEnter(this::launchImagePicker);
    }

    private void requestReadPermission(PermissionRequest state, FlowContext context)
	{
        Map<String, Integer> perms = new HashMap<>();

        // From API level 33 the media permissions replace the storage one; only the image
        // permission carries a reason string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
		    perms.put(Manifest.permission.READ_MEDIA_AUDIO, 0);
            perms.put(Manifest.permission.READ_MEDIA_VIDEO, 0);
            perms.put(Manifest.permission.READ_MEDIA_IMAGES, R.string.reason_read_external_storage);
        }
        else
		{
		    perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.reason_read_external_storage);
        }

        // A true return advances straight to primary storage; otherwise the flow waits for
        // onRequestPermissionsResult.
        if (permissionHelper.requestPermissions(perms, 3))
        {
            readGranted.trigger(permissionFlow.getContext());
        }
    }

    private void handlePrimaryStorage(PermissionRequest state, FlowContext context)
	{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is set when the user cancelled the access prompt earlier, so the prompt is not
        // shown again and the flow moves on.
        boolean noGrant = prefs.getBoolean("primary_no_grant", false);

        if (noGrant)
        {
            primaryGranted.trigger(context);
        }
        else
        {
            // A false result means a prompt was launched; onActivityResult with code 4 then
            // triggers primaryGranted.
            if (ensurePrimaryAccess())
            {
                primaryGranted.trigger(context);
            }
        }
    }

    private void handleSdStorage(PermissionRequest state, FlowContext context)
	{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Same pattern as primary storage, using its own flag and request code 5.
        boolean noGrant = prefs.getBoolean("sdcard_no_grant", false);

        if (noGrant)
        {
            sdGranted.trigger(context);
        }
        else
        {
            if (ensureSdAccess())
            {
                sdGranted.trigger(context);
            }
        }
    }

    private void launchImagePicker(PermissionRequest state, FlowContext context)
	{
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // EXTRA_LOCAL_ONLY limits the picker to data on the device; the chosen URI comes back with
        // request code 2.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        startActivityForResult(intent, 2);
    }

    private boolean ensurePrimaryAccess()
	{
        // Returns true when a saved root is already accessible or when the prompt cannot be
        // launched, so the flow continues without it. Returns false only after the prompt starts.
        StorageRoot root = storageAccess.getRoot("defroot");

        if (root != null && root.isAccessible(this))
        {
            return true;
        }

        try
        {
            Intent intent = storageAccess.getPrimaryStorageIntent(this);
            startActivityForResult(intent, 4);

            return false;
        }
        catch (Exception e)
        {
            return true;
        }
    }

    private boolean ensureSdAccess()
	{
        // Below API level 29 the SD card step is skipped by reporting access as present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
		    return true;
        }

        StorageRoot root = storageAccess.getRoot("defsdcard");

        if (root != null && root.isAccessible(this))
        {
            return true;
        }

        Intent intent = storageAccess.getSdCardIntent(this);

        // A null intent counts as access, so the flow goes on to the picker.
        if (intent == null)
        {
            return true;
        }

        try
        {
            startActivityForResult(intent, 5);

            return false;
        }
        catch (Exception e)
        {
            return true;
        }
    }
	
	public FireTileImageActivity()
	{
		super(ChangeImage.class);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
		    // A missing extra yields 0, which is skipped. A positive id is turned into its
		    // resource entry name, the form getPluginBundle treats as a resource name.
		    int id = data.getIntExtra("image_result", 0);

		    if (id > 0)
			{
			    imageEdit.setText(getResources().getResourceEntryName(id));
            }
        }
		else if (requestCode == 2 && resultCode == Activity.RESULT_OK)
        {
            Uri uri = data.getData();

            if (uri != null)
            {
                imageEdit.setText(uri.toString());
            }
        }
        else if (requestCode == 4)
        {
            // Any result code moves the flow on. OK stores the granted root, and cancel sets the
            // flag that stops future prompts.
            if (resultCode == Activity.RESULT_OK)
            {
                storageAccess.saveRoot(this, "defroot", data);
            }

            if (resultCode == Activity.RESULT_CANCELED)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("primary_no_grant", true).apply();
            }

            primaryGranted.trigger(permissionFlow.getContext());
        }
        else if (requestCode == 5)
        {
            // Same handling for the SD card, under its own key and flag.
            if (resultCode == Activity.RESULT_OK)
            {
                storageAccess.saveRoot(this, "defsdcard", data);
            }

            if (resultCode == Activity.RESULT_CANCELED)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("sdcard_no_grant", true).apply();
            }

            sdGranted.trigger(permissionFlow.getContext());
        }
    }
	
	@Override
	public void onClick(View view)
	{
	    switch (view.getId())
		{
            case R.id.imageButtonFile:
                // This button may be absent from the layout, in which case only search and
                // variable clicks reach here.
                permissionFlow.start();
                break;
		    case R.id.imageButtonSearch:
			    startActivityForResult(new Intent(this, SelectImageActivity.class), 1);
			    break;
            default:
                // Any other clicked view, here the variable button, opens the variable dialog for
                // its id.
                showVariableDialog(view.getId());
                break;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        boolean ok = true;

        // Every result must be granted; one denial triggers readDenied and the flow aborts. An
        // empty results array leaves ok true and counts as a grant.
        for (int grant : grantResults)
		{
		    if (grant != PackageManager.PERMISSION_GRANTED)
			{
			    ok = false;
			    break;
            }
        }

        if (ok)
        {
            readGranted.trigger(permissionFlow.getContext());
        }
        else
        {
            readDenied.trigger(permissionFlow.getContext());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onPluginCreate so a flow interrupted by recreation can
        // continue.
        permissionFlow.saveState(outState);
    }

    @Override
	public boolean isInputValid()
	{
        if (adapter == null || adapter.getCount() == 0)
        {
            Toast.makeText(this, R.string.name_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Checked after the tile list, so an empty tile list is reported first.
        String s = imageEdit.getText().toString();

        if (s.isEmpty())
        {
            Toast.makeText(this, R.string.image_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
	}

    @Override
    public PermissionHelper getPermissionHelper()
    {
        return permissionHelper;
    }

	@Override
	public Loader<List<Tile2>> onCreateLoader(int id, Bundle args)
	{
		return new TileLoader(this);
	}
	
	@Override
	public void onLoadFinished(Loader<List<Tile2>> loader, List<Tile2> list)
	{
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);
		
		int n = adapter.getCount();

		for (int i=0; i<n; i++)
		{
			Tile2 t = adapter.getItem(i);

			// Tiles with a null name are skipped before the comparison.
			if (t != null && t.getName() != null && t.getName().equals(tileName))
			{
				spinner.setSelection(i);
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Tile2>> loader)
	{
		adapter.clear();
	}

	@Override
	protected String getBlurb()
	{
		String ret = ((Tile2) spinner.getSelectedItem()).getName();
		// Example: tile "T1" gives the change-image string followed by " T1".
		ret = getString(R.string.change_image) + " " + ret;
		
		return ret;
	}
}
