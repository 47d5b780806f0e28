/*
 * Deletes a list of tiles from the tile database on a background task and reports completion to
 * the attached activity through OnTilesDeletedListener. The task is hosted by a retained fragment
 * with no view. Because the instance is retained, onCreate and the task run once while activities
 * may come and go, and the listener is swapped in onAttach and onDetach. An indeterminate,
 * non-cancelable progress dialog appears only if deletion takes longer than 400 ms, and onStop
 * dismisses it.
 */
package com.zenrotro.quicktask.ui;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.core.QuickTask;
import com.zenrotro.quicktask.core.TileDatabase;

import app.tile.Tile2;

import java.util.ArrayList;
import java.util.List;

public class TileDeleteFragment extends Fragment {

    public static final String TAG = "com.zenrotro.quicktask.ui.a";

    private ArrayList<Tile2> tiles;

    private OnTilesDeletedListener listener;

    /** Set when the deletion ended while no activity was attached; onStart reports it then. */
    private boolean deletedWhileDetached;

    private Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;
    private ShowDialogRunnable showDialogRunnable = new ShowDialogRunnable();

    private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.wait_msg));
        dialog.setCancelable(false);

        return dialog;
    }

    public static TileDeleteFragment newInstance(ArrayList<Tile2> tiles) {
        TileDeleteFragment fragment = new TileDeleteFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("tile_list", tiles);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The hosting activity must implement the listener, or attaching fails with a
            // ClassCastException that names the context.
            listener = (OnTilesDeletedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    "OnTilesDeletedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Keeps this instance, and with it the running task, across activity recreation.
        setRetainInstance(true);

        if (getArguments() != null) {
            // Without arguments, tiles stays null and is still passed to the task.
            tiles = getArguments().getParcelableArrayList("tile_list");
        }

        DeleteTilesTask task = new DeleteTilesTask(tiles, QuickTask.fromContext(getActivity().getApplicationContext()).getTileDatabase());
        task.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If deletion ended while detached, this reports to the new activity and skips building
        // the dialog.
        if (deletedWhileDetached) {
            listener.onTilesDeleted();
            return;
        }
        progressDialog = createProgressDialog();
        // The delay lets a fast deletion finish first, so onPostExecute removes the callback
        // before the dialog ever shows.
        handler.postDelayed(showDialogRunnable, 400);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The dialog belongs to the stopping activity, and onStart builds a fresh one for the next
        // activity.
        progressDialog = null;
    }

    public interface OnTilesDeletedListener {
        void onTilesDeleted();
    }

    private class ShowDialogRunnable implements Runnable {
        @Override
        public void run() {
            // The null check covers a run after onStop has cleared the dialog.
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    private class DeleteTilesTask extends AsyncTask<Void, Void, Void> {

        private List<Tile2> tiles;

        private TileDatabase dbHelper;

        public DeleteTilesTask(List<Tile2> tiles, TileDatabase dbHelper) {
            this.tiles = tiles;
            this.dbHelper = dbHelper;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                dbHelper.removeTiles(db, tiles);
            } finally {
                // The release sits in finally, so the database is handed back even if removeTiles
                // throws.
                dbHelper.releaseDatabase(db);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // listener is null while detached, for example during recreation; the next onStart
            // reports then.
            if (listener != null) {
                listener.onTilesDeleted();
            } else {
                deletedWhileDetached = true;
            }
            // Cancels a dialog that has not appeared yet. A dialog already showing is dismissed by
            // onStop.
            handler.removeCallbacks(showDialogRunnable);
        }
    }
}
