package com.zenrotro.quicktask.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.core.QuickTask;
import com.zenrotro.quicktask.core.TileDatabase;

import app.tile.Tile2;
import app.tile.TileBroadcastBuilder;

/**
 * Fragment that edits the options of a {@link Tile2} and saves them to the database.
 */
public class SaveFragment extends Fragment implements View.OnClickListener {

    private EditText nameInput;
    private EditText labelInput;
    private EditText subtextInput;
    private ImageView iconView;
    private Switch secureSwitch;
    private Switch collapseSwitch;
    private Tile2 tileDraft;
    private ResultListener resultListener;
    private PendingResult pendingResult;
    private boolean saving;

    /**
     * Holds a result that finishes while no activity is attached, for example during a
     * configuration change, until onAttach delivers it.
     */
    private class PendingResult {
        TileDatabase.ResultCode result;
        Tile2 pendingTile;
    }

    /**
     * Deliver the save result to the host activity, if bound, or hold it
     * until an instance is available again.
     *
     * @param result Resulting value from save task.
     * @param tile The saved tile, or null on failure.
     */
    private void deliverResult(TileDatabase.ResultCode result, Tile2 tile) {
        // Clearing this lets a later save() start a new task, whether the last one succeeded or
        // failed.
        saving = false;
        if (resultListener != null) {
            resultListener.onResult(result, tile);
        } else {
            pendingResult = new PendingResult();
            pendingResult.result = result;
            pendingResult.pendingTile = tile;
        }
    }

    private class SaveTask extends AsyncTask<Void, Void, TileDatabase.ResultCode> {

        private Tile2 tile;
        private TileDatabase repository;
        private boolean insertAsNew;
        private Context appContext;

        public SaveTask(QuickTask context, Tile2 tile) {
            repository = context.getTileDatabase();
            appContext = context.getApplicationContext();
            this.tile = tile;
            this.insertAsNew = false;
        }

        /**
         * Assign a service again before the tile is inserted.
         */
        public void markAsNew() {
            insertAsNew = true;
        }

        @Override
        protected TileDatabase.ResultCode doInBackground(Void... v) {

            TileDatabase.ResultCode result;
            SQLiteDatabase db;
            db = repository.getWritableDatabase();

            // With insertAsNew a new service is assigned and the tile inserted. A tile without a
            // service (-1) also gets one but is then updated. Otherwise the existing row is only
            // updated. The database is released on every path.
            try {
                if (insertAsNew) {
                    result = repository.assignService(db, tile);
                    if (result == TileDatabase.ResultCode.SUCCESS)
                        result = repository.insertTile(appContext, db, tile);
                } else if (tile.getService() < 0) {
                    result = repository.assignService(db, tile);
                    if (result == TileDatabase.ResultCode.SUCCESS)
                        result = repository.updateTile(appContext, db, tile);
                } else {
                    result = repository.updateTile(appContext, db, tile);
                }
            } finally {
                repository.releaseDatabase(db);
            }

            return result;

        }

        @Override
        protected void onPostExecute(TileDatabase.ResultCode result) {

            // A failed save is reported with a null tile.
            if (result == TileDatabase.ResultCode.SUCCESS) {
                deliverResult(result, tile);
            } else {
                deliverResult(result, null);
            }
        }
    }

    /**
     * Implemented by the host activity to be notified when a save has completed.
     */
    public interface ResultListener {
        void onResult(TileDatabase.ResultCode result, Tile2 tile);
    }

    public SaveFragment() {
        super();
    }

    /**
     * Validate the name and label fields, then save the tile in the background.
     * Validation errors are shown immediately.
     *
     * @param insertAsNew If true, a service is assigned again before the tile is inserted.
     */
    public void save(boolean insertAsNew) {

        if (nameInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(),
                    R.string.name_empty,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!TileBroadcastBuilder.isValidAction(nameInput.getText().toString())) {
            Toast.makeText(getActivity(),
                    R.string.name_not_valid,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (labelInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(),
                    R.string.label_empty,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Guards against a second task while one is still running. Validation errors above return
        // before this flag is set, so the user can correct the fields and retry.
        if (!saving) {
            saving = true;
            tileDraft.setName(nameInput.getText().toString());
            tileDraft.setLabel(labelInput.getText().toString());

            tileDraft.setCollapse(collapseSwitch.isChecked());
            if (subtextInput != null)
                tileDraft.setSubtext(subtextInput.getText().toString());
            if (secureSwitch != null)
                tileDraft.setSecure(secureSwitch.isChecked());

            // The tag holds either a drawable resource id as a decimal string or a custom icon
            // name. A tag that does not parse as an int is treated as a name.
            if (iconView.getTag() == null) {
                tileDraft.setImageResource(R.drawable.android);
            } else try {
                int icon = Integer.parseInt((String)iconView.getTag());
                tileDraft.setImageResource(icon);
            } catch (NumberFormatException e) {
                tileDraft.setImage(getActivity(), (String) iconView.getTag());
            }

            // The application context is passed so that the task does not keep the activity alive
            // after a configuration change.
            SaveTask saveTask = new SaveTask(QuickTask.fromContext(getActivity().getApplicationContext()), tileDraft);

            if (insertAsNew)
                saveTask.markAsNew();

            saveTask.execute();
        }

    }

    /**
     * Set a custom icon for this tile; without a bitmap the default icon is shown.
     */
    public void setIcon(String name, Bitmap bitmap) {
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
        } else
            iconView.setImageResource(R.drawable.android);

        iconView.setTag(name);
    }

    /**
     * Set the icon resource of this tile.
     */
    public void setIconResource(int resource) {
        iconView.setImageResource(resource);
        // Stored as a string so save() can tell a resource id from a custom icon name by parsing
        // it.
        iconView.setTag(Integer.toString(resource));
    }

    /**
     * A name set from outside can no longer be edited.
     */
    public void setName(String name) {
        nameInput.setText(name);
        nameInput.setEnabled(false);
    }

    /**
     * Set the secure switch, if the layout has one.
     */
    public void setSecure(boolean secure) {
        if (secureSwitch != null)
            secureSwitch.setChecked(secure);
    }

    /**
     * Set the subtext of this tile, if the layout has the field and the text is not empty.
     *
     * @param subtext The subtext of the tile.
     */
    public void setSubtext(String subtext) {
        if (subtextInput != null && !subtext.isEmpty())
            subtextInput.setText(subtext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                int resource = data.getIntExtra("image_result", 0);
                // 0 is the default when the extra is missing, so only a positive resource id
                // replaces the icon.
                if (resource > 0) {
                    iconView.setImageResource(resource);
                    iconView.setTag(Integer.toString(resource));
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ResultListener; any other host throws
        // ClassCastException. A result held while detached is delivered here exactly once.
        resultListener = (ResultListener)context;
        if (pendingResult != null) {
            resultListener.onResult(pendingResult.result, pendingResult.pendingTile);
            pendingResult = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the draft, the saving flag and any running
        // task survive recreation of the activity.
        setRetainInstance(true);
        saving = false;
        tileDraft = new Tile2();
        tileDraft.setService(-1);
        tileDraft.setState(1);
        tileDraft.setVisible(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        view = inflater.inflate(R.layout.tile_edit_fragment, container, false);

        nameInput = (EditText) view.findViewById(R.id.editTextName);
        labelInput = (EditText) view.findViewById(R.id.editTextLabel);
        subtextInput = (EditText) view.findViewById(R.id.editTextSubtext);
        iconView = (ImageView) view.findViewById(R.id.imageButton);
        iconView.setOnClickListener(this);
        secureSwitch = (Switch) view.findViewById(R.id.switchSecure);
        collapseSwitch = (Switch) view.findViewById(R.id.switchCollapse);

        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        resultListener = null;
    }

    /**
     * Set the collapse switch; it is applied to the tile on save().
     *
     * @param collapse New collapse setting.
     */
    public void setCollapse(boolean collapse) {
        // Needs the view created first, since collapseSwitch is assigned in onCreateView.
        collapseSwitch.setChecked(collapse);
    }

    /**
     * Set the tile label.
     */
    public void setLabel(String label) {
        labelInput.setText(label);
    }

    /**
     * Set the service slot of an edited tile, so that saving keeps the tile on its own service.
     */
    public void setService(int service) {
        tileDraft.setService(service);
    }

    /**
     * Set the tile state; it is stored with the tile on save().
     */
    public void setState(int state) {
        tileDraft.setState(state);
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(getContext(), SelectImageActivity.class);
        startActivityForResult(i, 1);
    }

}
