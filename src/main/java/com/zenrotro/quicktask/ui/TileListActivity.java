/*
 * Lists saved tiles from a TileLoader and serves as the place to add, edit, delete, import and
 * export them. Tapping a row opens TileEditActivity with that tile. The floating button opens it
 * empty unless the list already holds QuickTileService.MAX_SERVICES entries. Long-pressing enters
 * a modal multi-select whose delete action hands the checked tiles to a TileDeleteFragment, which
 * calls back onTilesDeleted when done. From Android N on, an options menu offers import and export
 * through the document picker, and each picked URI goes to a fragment that does the work.
 */
package com.zenrotro.quicktask.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.services.tiles.QuickTileService;

import app.ui.FabScrollController;
import app.ui.TileListAdapter;
import app.ui.TileLoader;

import app.backup.TileExportFragment;
import app.backup.TileImportFragment;

import app.tile.Tile2;

import permissions.PermissionHelper;
import permissions.PermissionHelperProvider;

import java.util.ArrayList;
import java.util.List;

public class TileListActivity extends Activity implements
        LoaderManager.LoaderCallbacks<List<Tile2>>, View.OnClickListener, TileDeleteFragment.OnTilesDeletedListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, PermissionHelperProvider {

    private TileListAdapter tileAdapter;
    private ListView listView;
    private FabScrollController fabScroller;

    /**
     * Drives the contextual action bar of the modal multi-choice list. The floating button is
     * hidden while the mode is active and shown again when it ends.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.delete_tile, menu);
            fabScroller.hide();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu as inflated in onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            int id = item.getItemId();
            switch (id) {
                case R.id.delete_tile: {

                    // The list stays disabled until onTilesDeleted re-enables it, blocking new
                    // selections while the deletion runs.
                    listView.setEnabled(false);

                    ArrayList<Tile2> tiles = new ArrayList<>();
                    // The array can keep entries for positions that were unchecked again, so only
                    // true values are taken. Example: {1:true, 3:false, 4:true} yields the tiles
                    // at positions 1 and 4.
                    SparseBooleanArray array = listView.getCheckedItemPositions();
                    for (int i = 0; i < array.size(); i++) {
                        if (array.valueAt(i)) {
                            tiles.add(tileAdapter.getItem(array.keyAt(i)));
                        }
                    }

                    TileDeleteFragment f = TileDeleteFragment.newInstance(tiles);
                    // Added under TAG so that onTilesDeleted can find and remove it.
                    getFragmentManager().beginTransaction().add(f, TileDeleteFragment.TAG).commit();

                    // Ends the action mode, and onDestroyActionMode then shows the floating button
                    // again.
                    mode.finish();
                    return true;
                }
                default: {
                    return false;
                }
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            fabScroller.show();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // nothing to do
        }
    };

    /**
     * Created with this activity and handed out through getPermissionHelper.
     */
    private PermissionHelper permissionHelper = new PermissionHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tile_list);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        listView = (ListView) findViewById(R.id.listView);

        ImageView addTile = (ImageView) findViewById(R.id.fab_add_tile);
        addTile.setClipToOutline(true);
        fabScroller = new FabScrollController(addTile, this);
        listView.setOnScrollListener(fabScroller);
        addTile.setOnClickListener(this);
        tileAdapter = new TileListAdapter(this);
        // Adapter changes do not notify on their own. onLoadFinished and onLoaderReset call
        // notifyDataSetChanged once after rebuilding.
        tileAdapter.setNotifyOnChange(false);
        listView.setAdapter(tileAdapter);
        // In modal multiple-choice mode, checking an item starts the action mode handled by
        // multiChoiceListener.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemLongClickListener(this);
        listView.setMultiChoiceModeListener(multiChoiceListener);
        listView.setOnItemClickListener(this);

        // Loader id 0 is the only loader here, and its results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<Tile2>> onCreateLoader(int id, Bundle args) {
        return new TileLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Tile2>> loader, List<Tile2> data) {
        tileAdapter.clear();
        // From N on, while the permissions from getRequiredPermissions are missing, tiles with a
        // custom image are left out. Below N every tile is listed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !permissionHelper.hasPermissions(PermissionHelper.getRequiredPermissions())) {
            List<Tile2> tilesWithoutCustomImage = new ArrayList<>();
            for (Tile2 tile : data) {
                if (!tile.hasCustomImage()) {
                    tilesWithoutCustomImage.add(tile);
                }
            }
            tileAdapter.addAll(tilesWithoutCustomImage);

        } else {
            tileAdapter.addAll(data);
        }
        tileAdapter.notifyDataSetChanged();
        // Turned off again after the single notify, so later changes stay silent until the next
        // explicit notify.
        tileAdapter.setNotifyOnChange(false);
    }

    @Override
    public void onLoaderReset(Loader<List<Tile2>> loader) {
        tileAdapter.clear();
        tileAdapter.notifyDataSetChanged();
        tileAdapter.setNotifyOnChange(false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int idx, long id) {
        // Checking the row starts the modal action mode. Returning true consumes the long press so
        // it is not also handled as a click.
        listView.setItemChecked(idx, true);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int idx, long id) {
        Tile2 tile = tileAdapter.getItem(idx);
        // The tile travels as a Parcelable extra, and TileEditActivity reads it from "edit_tile".
        startActivity(new Intent(this, TileEditActivity.class).putExtra("edit_tile", tile));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Below N no menu is inflated, so import and export are not offered there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return super.onCreateOptionsMenu(menu);
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.import_export, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.import_data: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                try {
                    // Request code 2 marks an import for onActivityResult. If no activity can take
                    // the intent, the item reports that it was not handled.
                    startActivityForResult(intent, 2);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            case R.id.export_data: {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TITLE, TileExportFragment.buildBackupFileName(this));
                try {
                    // Request code 1 marks an export. The suggested file name comes from
                    // TileExportFragment.buildBackupFileName.
                    startActivityForResult(intent, 1);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Work starts only on RESULT_OK with a non-null data intent. Its URI goes to the matching
        // fragment, which is added with no view under its TAG.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                TileImportFragment importFragment = TileImportFragment.newInstance(data.getData());
                getFragmentManager().beginTransaction().add(importFragment, TileImportFragment.TAG).commit();
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                TileExportFragment exportFragment = TileExportFragment.newInstance(data.getData());
                getFragmentManager().beginTransaction().add(exportFragment, TileExportFragment.TAG).commit();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The count is of listed tiles, so tiles hidden by the permission filter are not counted.
        // The toast formats the limit into its message.
        if (tileAdapter.getCount() >= QuickTileService.MAX_SERVICES) {
            Toast.makeText(this, getString(R.string.max_tiles_error, QuickTileService.MAX_SERVICES), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, TileEditActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onTilesDeleted() {

        // Re-enables the list that was disabled when the delete action started.
        listView.setEnabled(true);

        TileDeleteFragment f = (TileDeleteFragment) getFragmentManager().findFragmentByTag(TileDeleteFragment.TAG);
        if (f != null) {
            FragmentTransaction t = getFragmentManager().beginTransaction();
            t.remove(f);
            // commitAllowingStateLoss lets the removal go through even when this callback arrives
            // after the activity state was saved, where commit would throw.
            t.commitAllowingStateLoss();
        }
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }
}
