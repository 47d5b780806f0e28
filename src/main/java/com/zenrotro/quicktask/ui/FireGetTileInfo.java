/*
 * Edit screen that lets the user choose one tile from a spinner whose entries TileLoader loads
 * asynchronously, then packs the chosen tile name into a bundle through GetTileInfo.createBundle.
 * On first creation a tile name from a valid incoming bundle is kept and, once the list arrives,
 * used to preselect the matching entry. It also declares three output variables and one replace
 * key. isInputValid rejects the input until at least one tile is listed.
 */
package com.zenrotro.quicktask.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import app.ui.BaseLocaleActivity;
import app.ui.TileLoader;

import com.zenrotro.quicktask.R;

import app.tile.Tile2;

import tile.extras.GetTileInfo;

import java.util.ArrayList;
import java.util.List;

public class FireGetTileInfo extends BaseLocaleActivity implements LoaderManager.LoaderCallbacks<List<Tile2>>
{
    private Spinner spinner;
    private ArrayAdapter<Tile2> adapter;
    /**
     * Set only on first creation from a valid bundle; it stays null after a restore, so no entry
     * is then preselected by name.
     */
    private String tileName;

    @Override
    protected Bundle getPluginBundle()
    {
		String name = ((Tile2) spinner.getSelectedItem()).getName();
        return GetTileInfo.createBundle(name);
    }

    @Override
    protected List<String> getExtraVariables()
	{
		List<String> vars = new ArrayList<>();
		// Each variable entry is one string of newline-separated parts: the variable name, its
		// title, then a description. Only %qtstate gets a description, formatted with the three
		// state labels.
		String s = "%qtstate\n" + getString(R.string.qtstate_title) +
				"\n" + getString(R.string.qtstate_desc,
				getString(R.string.state_enabled),
				getString(R.string.state_disabled),
				getString(R.string.state_unavailable));
		vars.add(s);

		s = "%qtlabel\n" + getString(R.string.qtlabel_title) + "\n";
		vars.add(s);

		s = "%qtimage\n" + getString(R.string.qtimage_title) + "\n";
		vars.add(s);

		return vars;
	}

	@Override
	protected List<String> getVariableReplaceKeys()
	{
		List<String> replaceKeys = new ArrayList<>();
		replaceKeys.add("com.zenrotro.quicktask.extra.LABEL");

		return replaceKeys;
	}

    @Override
    protected void onPluginCreate(Bundle savedInstanceState, Bundle bundle)
    {
        setContentView(R.layout.fire_get_tile_info_activity);

        spinner = (Spinner)findViewById(R.id.spinnerName);

        if (savedInstanceState == null)
        {
            if (isBundleValid(bundle))
            {
                tileName = bundle.getString("com.zenrotro.quicktask.extra.TILE");
            }
        }

        // Loader id 0 is the only loader here; its results come back through onLoadFinished below.
        getLoaderManager().initLoader(0, null, this);
    }

	@Override
	public boolean isInputValid()
	{
        // Without any tile, or before the loader has delivered them, there is nothing to select, so
        // saving is refused.
        if (adapter == null || adapter.getCount() == 0)
        {
            Toast.makeText(this, R.string.name_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
	}

    public FireGetTileInfo()
	{
		super(GetTileInfo.class);
	}

	@Override
	protected String getBlurb()
	{
		return ((Tile2) spinner.getSelectedItem()).getName();
	}

    @Override
    protected int getRequestedTimeoutMs()
    {
        return 30000;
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

		// Linear scan for the first tile whose name equals tileName; when nothing matches, the
		// spinner keeps its current selection.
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
