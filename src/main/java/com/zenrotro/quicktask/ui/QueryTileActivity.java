/*
 * Lets the user choose one or more tiles and the tile event to react to, then turns the choice
 * into a plugin bundle and a short text summary. onPluginCreate fills the event spinner, restores
 * the saved event and starts a loader; onLoadFinished fills the multiple-choice list and re-checks
 * saved tiles by name. getBlurb and getPluginBundle read the same checked positions, and
 * isInputValid rejects an empty selection. getExtraVariables lists the variables with their titles
 * and descriptions.
 */
package com.zenrotro.quicktask.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import app.ui.BaseLocaleActivity;
import app.ui.TileLoader;

import app.tile.Tile2;

import iconpicker.TileOption;

import tile.extras.QueryTile;

import com.zenrotro.quicktask.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity to configure query tiles: the user picks one or more tiles and
 * the event to react to.
 *
 * @see QueryTile
 */
public class QueryTileActivity extends BaseLocaleActivity implements
        LoaderManager.LoaderCallbacks<List<Tile2>> {

    /**
     * Checked positions index into tileAdapter, so the list and the adapter must keep the same
     * order.
     */
    private ListView tileList;
    private Spinner eventSpinner;
    private ArrayAdapter<Tile2> tileAdapter;
    /**
     * The incoming bundle, kept only if valid, until the tile list arrives.
     */
    private Bundle pluginBundle;

    /**
     * Each entry is a variable name, title and description joined by newlines. Only the %qtevent
     * description differs, using qtevent_desc_new on API 24 and later, and the %qtstatus
     * description is filled in with the enabled and disabled state names.
     */
    private String[] buildTileDescriptions() {

        String[] data = new String[3];

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data[0] = "%qtname\n" +
                    getString(R.string.qtname_title) + "\n" +
                    getString(R.string.qtname_desc);
            data[1] = "%qtevent\n" +
                    getString(R.string.qtevent_title) + "\n" +
                    getString(R.string.qtevent_desc_new);
        } else {
            data[0] = "%qtname\n" +
                    getString(R.string.qtname_title) + "\n" +
                    getString(R.string.qtname_desc);
            data[1] = "%qtevent\n" +
                    getString(R.string.qtevent_title) + "\n" +
                    getString(R.string.qtevent_desc);
        }

        data[2] = "%qtstatus\n" +
                getString(R.string.qtstatus_title) + "\n" +
                getString(R.string.qtstatus_desc, getString(R.string.state_enabled), getString(R.string.state_disabled));

        return data;

    }

    @Override
    protected String getBlurb() {

        StringBuilder blurb = new StringBuilder();
        // The array can also hold positions with a false value, so each entry is tested.
        SparseBooleanArray checked = tileList.getCheckedItemPositions();

        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                Tile2 item = tileAdapter.getItem(checked.keyAt(i));
                if (item != null) {
                    blurb.append(item.toString());
                }
                // The comma depends on the array index, not on whether later entries are checked,
                // so a trailing comma can remain: with {0: A true, 2: C true, 3: false} the loop
                // yields "A,C,".
                if (i < checked.size() - 1) {
                    blurb.append(",");
                }
            }
        }

        //Correctly terminate the string
        String ret;
        ret = blurb.toString();

        // A trailing comma is replaced by a space, so the example above returns "A,C ".
        if (ret.length() > 0 && ret.charAt(ret.length() - 1) == ',')
            ret = ret.substring(0, ret.length() - 1) + " ";

        return ret;

    }

    @Override
    protected Bundle getPluginBundle() {

        //Get list of selected items
        ArrayList<String> tiles = new ArrayList<>();
        // Only tile names go into the bundle, and onLoadFinished matches tiles back by these
        // names.
        SparseBooleanArray checked = tileList.getCheckedItemPositions();

        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                Tile2 item = tileAdapter.getItem(checked.keyAt(i));
                if (item != null) {
                    tiles.add(item.getName());
                }
            }
        }

        /* Without the spinner, fall back to the click event. */
        if (eventSpinner != null)
            return QueryTile.createBundle(this,
                    tiles,
                    ((TileOption)eventSpinner.getSelectedItem()).getValue());
        else
            return QueryTile.createBundle(this,
                    tiles,
                    1);

    }

    public QueryTileActivity() {
        super(QueryTile.class);
    }

    @Override
    protected void onPluginCreate(Bundle savedInstanceState, Bundle bundle) {

        setContentView(R.layout.activity_query_tile);

        tileList = (ListView)findViewById(R.id.listView);
        eventSpinner = (Spinner)findViewById(R.id.spinnerEvent);
        TileOption[] events;

        // Option values: 0 any, 1 click, 2 long click, 3 double tap. API 24-25 offers double tap
        // and no long click, API 26 and later offers all four, and older versions offer no double
        // tap. Spinner positions therefore differ by version, so selection goes by value through
        // findPosition.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            events = new TileOption[3];
            events[0] = new TileOption(getString(R.string.any), 0);
            events[1] = new TileOption(getString(R.string.click), 1);
            events[2] = new TileOption(getString(R.string.double_tap), 3);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            events = new TileOption[4];
            events[0] = new TileOption(getString(R.string.any), 0);
            events[1] = new TileOption(getString(R.string.click), 1);
            events[2] = new TileOption(getString(R.string.double_tap), 3);
            events[3] = new TileOption(getString(R.string.long_click), 2);
        } else {
            events = new TileOption[3];
            events[0] = new TileOption(getString(R.string.any), 0);
            events[1] = new TileOption(getString(R.string.click), 1);
            events[2] = new TileOption(getString(R.string.long_click), 2);
        }

        ArrayAdapter<TileOption> spinnerAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                events);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        eventSpinner.setAdapter(spinnerAdapter);
        tileAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_multiple_choice
        );
        tileList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        tileList.setAdapter(tileAdapter);

        //Keep data to fill UI fields when tile list is loaded
        pluginBundle = bundle;
        // pluginBundle is kept only if valid, because tile pre-checking has to wait until the loader
        // delivers the list in onLoadFinished.
        if (isBundleValid(bundle)) {
            // -1 is used when the bundle has no event; findPosition maps the stored value to the
            // spinner row for this API level.
            int event = bundle.getInt("com.zenrotro.quicktask.extra.EVENTS", -1);
            eventSpinner.setSelection(TileOption.findPosition(spinnerAdapter, event));
        } else {
            pluginBundle = null;
        }

        // Loader id 0; the tile list is filled and pre-checked only when onLoadFinished runs.
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public boolean isInputValid() {

        // With no tile checked, the setting is rejected and a toast explains why.
        if (tileList.getCheckedItemCount() == 0) {
            Toast.makeText(this, R.string.at_least_one_tile, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }

        return true;

    }

    @Override
    protected List<String> getExtraVariables() {
        String[] descriptions = buildTileDescriptions();
        return Arrays.asList(descriptions);
    }

    @Override
    public Loader<List<Tile2>> onCreateLoader(int id, Bundle args) {
        return new TileLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Tile2>> loader, List<Tile2> data) {

        // Adds to whatever the adapter already holds; onLoaderReset is what empties it.
        tileAdapter.addAll(data);

        if (pluginBundle == null)
            return;

        //Pre-check items
        ArrayList<String> tileNames = pluginBundle.getStringArrayList("com.zenrotro.quicktask.extra.TILES");
        // For each saved name the first tile with that name is checked, and names with no matching
        // tile are skipped: saved ["a", "c"] with tiles a and b checks only a.
        if (tileNames != null) {
            for (String tileName : tileNames) {
                for (int i = 0; i < tileAdapter.getCount(); i++) {
                    Tile2 tile = tileAdapter.getItem(i);
                    if (tile != null && tile.getName().equals(tileName)) {
                        tileList.setItemChecked(tileAdapter.getPosition(tile), true);
                        break;
                    }
                }
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<List<Tile2>> loader) {
        // Drops the tiles of a reset loader so the list does not show stale data.
        tileAdapter.clear();
    }
}
