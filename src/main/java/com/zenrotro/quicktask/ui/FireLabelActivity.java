/*
 * Edit screen that sets a new label for a tile picked from a spinner that TileLoader fills, plus a
 * subtext where the layout has a field for it. The subtext field, its variable button and its
 * replace key are all optional, and each is handled only when its view exists. On first creation
 * the previous bundle refills the fields and preselects the tile. Saving needs a listed tile and a
 * non-empty label.
 */
package com.zenrotro.quicktask.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import app.ui.BaseLocaleActivity;
import app.ui.TileLoader;

import tile.extras.ChangeLabel;

import com.zenrotro.quicktask.R;

import app.tile.Tile2;

import java.util.ArrayList;
import java.util.List;

public class FireLabelActivity extends BaseLocaleActivity implements LoaderManager.LoaderCallbacks<List<Tile2>>,
		View.OnClickListener
{
	private Spinner spinner;
	private EditText labelEdit;
	private EditText subtextEdit;
	private ArrayAdapter<Tile2> adapter;
	private String tileName;

    @Override
    protected String getBlurb()
	{
        // Example: tile "T1" with label "Hi" gives "T1: Hi".
        String ret = ((Tile2) spinner.getSelectedItem()).getName();
        ret += ": " + labelEdit.getText().toString();

        return ret;
    }

    @Override
    protected Bundle getPluginBundle()
	{
		String name = ((Tile2) spinner.getSelectedItem()).getName();
		String label = labelEdit.getText().toString();
		// Stays null when the layout has no subtext field, so createBundle then receives null for
		// it.
		String subtext = null;

		if (subtextEdit != null)
		{
			subtext = subtextEdit.getText().toString();
		}

        return ChangeLabel.createBundle(this, name, label, subtext);
    }

	@Override
	protected List<String> getVariableReplaceKeys()
	{
		List<String> replaceKeys = new ArrayList<>();
		replaceKeys.add("com.zenrotro.quicktask.extra.LABEL");

		// The subtext key is added only when its field exists, matching the bundle built above.
		if (subtextEdit != null)
		{
			replaceKeys.add("com.zenrotro.quicktask.extra.SUBTEXT");
		}

		return replaceKeys;
	}

    @Override
    protected void onPluginCreate(Bundle savedInstanceState, Bundle bundle)
	{
        setContentView(R.layout.fire_label_activity);
		
		spinner = (Spinner)findViewById(R.id.spinnerName);
		labelEdit = (EditText)findViewById(R.id.editTextLabel);
		// findViewById returns null when the layout lacks this view; every later use of
		// subtextEdit checks for that.
		subtextEdit = (EditText)findViewById(R.id.editTextSubtext);
		ImageButton labelVariableButton = (ImageButton)findViewById(R.id.imageButtonVar);
		labelVariableButton.setOnClickListener(this);
		ImageButton subtextVariableButton;
		
		linkButton(labelVariableButton, labelEdit);

		// The subtext variable button is wired only when both the button and its text field are
		// present in the layout.
		if ((subtextVariableButton = (ImageButton)findViewById(R.id.imageButtonSubtextVar)) != null &&
				subtextEdit != null)
		{
			subtextVariableButton.setOnClickListener(this);
			linkButton(subtextVariableButton, subtextEdit);
		}

		if (savedInstanceState == null)
		{
			if (isBundleValid(bundle))
			{
				// Only a first creation reads the bundle; after a restore the text fields keep the
				// state Android saved for them.
				tileName = bundle.getString("com.zenrotro.quicktask.extra.TILE");
				labelEdit.setText( bundle.getString("com.zenrotro.quicktask.extra.LABEL") );

				if (subtextEdit != null)
				{
					subtextEdit.setText( bundle.getString("com.zenrotro.quicktask.extra.SUBTEXT") );
				}
			}
		}
		
		getLoaderManager().initLoader(0, null, this);
    }

	@Override
	public boolean isInputValid()
	{
        if (adapter == null || adapter.getCount() == 0)
        {
            Toast.makeText(this, R.string.name_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        String label = labelEdit.getText().toString();

        // Only an empty string is rejected; a label made of spaces passes.
        if (label.isEmpty())
        {
            Toast.makeText(this, R.string.label_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
	}

    public FireLabelActivity()
	{
		super(ChangeLabel.class);
	}

	// metodo di OnClickListener
	@Override
	public void onClick(View view)
	{
		// Both variable buttons share this listener, and the clicked button's id is what gets
		// passed to showVariableDialog.
		showVariableDialog(view.getId());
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

			if (t != null && t.getName().equals(tileName))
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
}
