/*
 * Edit screen for choosing a tile and whether to hide or show it. TileLoader fills the spinner,
 * the switch supplies the hide flag, and both go into HideTile.createBundle. On first creation a
 * tile name from a valid incoming bundle preselects its entry once the list loads. isInputValid
 * rejects the input while no tile is listed.
 */
package com.zenrotro.quicktask.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import app.ui.BaseLocaleActivity;
import app.ui.TileLoader;

import com.zenrotro.quicktask.R;

import app.tile.Tile2;

import tile.extras.HideTile;

import java.util.List;

public class FireHideTile extends BaseLocaleActivity implements LoaderManager.LoaderCallbacks<List<Tile2>>
{
    private Spinner spinner;
    private ArrayAdapter<Tile2> adapter;
    private Switch hideSwitch;
    /**
     * Filled from the bundle only on first creation, and read once, when the tile list arrives.
     */
    private String tileName;

    @Override
    protected String getBlurb()
    {
        String ret = ((Tile2) spinner.getSelectedItem()).getName();

        // Example: with tile "T1" selected and the switch on, the blurb is the hide string, a
        // space, then "T1". With the switch off it starts with the show string instead.
        if (hideSwitch.isChecked())
        {
            ret = getString(R.string.hide) + " " + ret;
        }
        else
        {
            ret = getString(R.string.show) + " " + ret;
        }

        return ret;
    }

    @Override
    protected Bundle getPluginBundle()
    {
        return HideTile.createBundle(this, ((Tile2) spinner.getSelectedItem()).getName(), hideSwitch.isChecked());
    }

    @Override
    protected void onPluginCreate(Bundle savedInstanceState, Bundle bundle)
    {
        setContentView(R.layout.fire_tile_activity);

        spinner = (Spinner)findViewById(R.id.spinnerName);
        hideSwitch = (Switch)findViewById(R.id.switchHide);

        if (savedInstanceState == null)
        {
            if (isBundleValid(bundle))
            {
                tileName = bundle.getString("com.zenrotro.quicktask.extra.TILE");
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

        return true;
	}

    public FireHideTile()
    {
        super(HideTile.class);
    }

	@Override
	public Loader<List<Tile2>> onCreateLoader(int id, Bundle args)
	{
		return new TileLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<List<Tile2>> loader, List<Tile2> list)
	{
        // A fresh adapter is built for every delivered list, so isInputValid sees the latest
        // count.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);

        int n = adapter.getCount();

		for (int i=0; i<n; i++)
		{
			Tile2 t = adapter.getItem(i);

			// The first tile whose name equals tileName is selected; a null tileName matches none.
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
