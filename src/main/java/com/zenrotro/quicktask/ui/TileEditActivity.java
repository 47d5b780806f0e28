/*
 * Creates or edits a tile through the embedded SaveFragment, which takes the form values and
 * reports the outcome back through onResult. With an "edit_tile" extra, the form is prefilled from
 * that tile and saving passes false. Without one, the tile is new, saving passes true, and below
 * Android N a warning dialog may come first unless the user opted out. On success the tile is
 * published, by broadcast below N and by binding its service from N on, and the activity finishes.
 * Failures show a toast and leave the form open.
 */
package com.zenrotro.quicktask.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.core.TileDatabase;
import com.zenrotro.quicktask.services.tiles.QuickTileUtils;

import app.tile.Tile2;
import app.tile.TileBroadcastBuilder;

public class TileEditActivity extends Activity implements View.OnClickListener, SaveFragment.ResultListener {

    private Tile2 editedTile;

    private SaveFragment saveFragment;

    private AlertDialog warningDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tile_edit_activity);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        saveFragment = (SaveFragment) getFragmentManager().findFragmentById(R.id.saveFragment);

        ImageView saveTile = (ImageView) findViewById(R.id.fab_add_save);
        saveTile.setClipToOutline(true);
        saveTile.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("edit_tile")) {
                // Stays null for a new tile, and hasEditedTile relies on that.
                editedTile = intent.getParcelableExtra("edit_tile");
            }
        }

        // Prefills only on first creation, so a recreated activity does not push the original tile
        // values into the form again.
        if (savedInstanceState == null && editedTile != null) {
            saveFragment.setName(editedTile.getName());
            saveFragment.setLabel(editedTile.getLabel());
            saveFragment.setCollapse(editedTile.isCollapse());
            // A custom image is passed in string form together with the loaded icon. Otherwise
            // only the drawable resource id is given.
            if (editedTile.hasCustomImage()) {
                saveFragment.setIcon(editedTile.getCustomImage().toString(), editedTile.loadIcon(this));
            } else {
                saveFragment.setIconResource(editedTile.getImageResource());
            }
            saveFragment.setState(editedTile.getState());
            saveFragment.setService(editedTile.getService());
            saveFragment.setSecure(editedTile.isSecure());
            saveFragment.setSubtext(editedTile.getSubtext());
        }
    }

    @Override
    public void onClick(View view) {

        // Edits save at once with false. The warning path below is only for new tiles.
        if (hasEditedTile()) {
            saveFragment.save(false);
        } else {
            // From N on, or once "dont_show_again" is true, a new tile skips the dialog and is
            // saved by the call at the end.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dont_show_again", false)) {

                    // An earlier dialog still showing is dismissed before its reference is
                    // replaced, so at most one stays on screen.
                    if (warningDialog != null && warningDialog.isShowing()) {
                        warningDialog.dismiss();
                    }

                    View dialogLayout = View.inflate(this, R.layout.dont_show_again, null);

                    final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkBox);

                    warningDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.warning_text)
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Each button stores the checkbox choice. The negative button
                                    // does only that and saves nothing.
                                    if (checkBox.isChecked()) {
                                        PreferenceManager.getDefaultSharedPreferences(TileEditActivity.this).edit()
                                                .putBoolean("dont_show_again", true)
                                                .apply();
                                    }
                                }
                            })
                            .setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    if (checkBox.isChecked()) {
                                        PreferenceManager.getDefaultSharedPreferences(TileEditActivity.this).edit()
                                                .putBoolean("dont_show_again", true)
                                                .apply();
                                    }

                                    // Asks the system UI package for its extra settings screen. If
                                    // no activity handles the intent, the exception is swallowed
                                    // and no save happens.
                                    Intent intent = new Intent("com.android.settings.action.EXTRA_SETTINGS");
                                    intent.setPackage("com.android.systemui");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    try {
                                        startActivity(intent);
                                    } catch (Exception ignored) {}
                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    if (checkBox.isChecked()) {
                                        PreferenceManager.getDefaultSharedPreferences(TileEditActivity.this).edit()
                                                .putBoolean("dont_show_again", true)
                                                .apply();
                                    }

                                    // Only the positive button goes on to save the tile.
                                    saveFragment.save(true);
                                }
                            })
                            .setView(dialogLayout)
                            .create();
                    warningDialog.show();
                    return;
                }
            }
            saveFragment.save(true);
        }
    }

    @Override
    public void onResult(TileDatabase.ResultCode code, Tile2 tile) {
        // A SUCCESS code with a null tile goes to the else branch and shows the internal-error
        // toast.
        if (code == TileDatabase.ResultCode.SUCCESS && tile != null) {
            // Below N the tile is published through a broadcast carrying click and long-click
            // intents. From N on its service slot is bound through QuickTileUtils.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                // Both intents are confined to this package and carry the tile name and the
                // collapse flag. The CLICK extra tells a click (true) from a long click (false).
                Intent clickIntent = new Intent("com.zenrotro.quicktask.action.CLICK");
                clickIntent.setPackage(getPackageName());
                clickIntent.putExtra("com.zenrotro.quicktask.extra.TILE", tile.getName());
                clickIntent.putExtra("com.zenrotro.quicktask.extra.CLICK", true);
                clickIntent.putExtra("com.zenrotro.quicktask.extra.COLLAPSE", tile.isCollapse());

                Intent longClickIntent = new Intent("com.zenrotro.quicktask.action.LONG_CLICK");
                longClickIntent.setPackage(getPackageName());
                longClickIntent.putExtra("com.zenrotro.quicktask.extra.TILE", tile.getName());
                longClickIntent.putExtra("com.zenrotro.quicktask.extra.CLICK", false);
                longClickIntent.putExtra("com.zenrotro.quicktask.extra.COLLAPSE", tile.isCollapse());

                // The broadcast marks the tile visible and carries its label, icon resource and
                // both intents.
                Intent intent = new TileBroadcastBuilder(this, tile.getName())
                        .setLabel(tile.getLabel()).setClickIntent(clickIntent).setLongClickIntent(longClickIntent)
                        .setIcon(tile.getImageResource())
                        .setVisible(true).build();
                sendBroadcast(intent);
            } else {
                QuickTileUtils.bindTile(this, tile.getService());
            }
            // The activity finishes only on success.
            finish();
        } else {
            switch (code) {
                // A name already in use gets its own message. Every other code falls to the
                // generic error.
                case DUPLICATED_NAME: {
                    Toast.makeText(this, R.string.name_exist, Toast.LENGTH_SHORT).show();
                    break;
                }
                default: {
                    Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    }

    private boolean hasEditedTile() {
        return editedTile != null;
    }
}
