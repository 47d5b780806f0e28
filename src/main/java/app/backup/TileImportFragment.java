/*
 * Replaces every stored tile with those read from a backup document named by a URI, using the same
 * retained-fragment, progress-dialog and AsyncTask pattern as the export side. The task reads the
 * version line, parses each following line into a Tile2 while adding it to a CRC32, and accepts
 * the data only when a "#" line matches that checksum. It then swaps the stored tiles for the
 * parsed ones inside one database transaction and binds each imported tile's service. Failures,
 * malformed input and the cancellation checks leave result.success false, which the callbacks
 * report in a toast before they remove the fragment.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.core.QuickTask;
import com.zenrotro.quicktask.core.TileDatabase;
import com.zenrotro.quicktask.services.tiles.QuickTileUtils;

import app.tile.Tile2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class TileImportFragment extends Fragment implements DialogInterface.OnCancelListener {

    public static final String TAG = "b";

    private AlertDialog dialog;
    private ImportTask task;

    public static TileImportFragment newInstance(Uri uri) {
        TileImportFragment fragment = new TileImportFragment();
        Bundle b = new Bundle();
        b.putParcelable("uri", uri);
        fragment.setArguments(b);
        return fragment;
    }

    private AlertDialog createProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.import_data);
        progressDialog.setMessage(getString(R.string.wait_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this);
        return progressDialog;
    }

    private void dismissAndRemove() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (getFragmentManager() != null)
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        Bundle args = getArguments();
        // The application context and URI go to the task, which the retained instance lets start
        // only once.
        task = new ImportTask(getActivity().getApplicationContext(), args.getParcelable("uri"));
        task.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new dialog per start ties it to the current activity; onStop dismisses it so it does
        // not outlive that window.
        dialog = createProgressDialog(getActivity());
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The worker is not interrupted; it sees the flag at its isCancelled checks.
        task.cancel(false);
    }

    @SuppressLint("StaticFieldLeak")
    private class ImportTask extends AsyncTask<Void, Object, Result> {

        private Context context;
        private Uri uri;

        public ImportTask(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        protected Result doInBackground(Void... params) {
            InputStream in = null;
            Result result = new Result();

            // Every early return below reports failure with a message from resources or from a
            // caught exception.
            result.success = false;
            result.errorMessage = null;

            try {
                in = context.getContentResolver().openInputStream(uri);

                // A null stream from the resolver is reported as an unreadable file.
                if (in == null) {
                    result.errorMessage = getString(R.string.impossible_to_read_file);
                    return result;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line = reader.readLine();

                // An empty document or an empty first line counts as malformed.
                if (line == null || line.length() == 0) {
                    result.errorMessage = getString(R.string.malformed_file);
                    return result;
                }

                // The first character is skipped and the rest parsed, so "#46" gives 46. Text that
                // is not a number throws, and its message becomes the error.
                int version = Integer.parseInt(line.substring(1));

                // Versions above 46, the value export writes, are rejected; lower ones go on to
                // parsePayload.
                if (version > 46) {
                    result.errorMessage = getString(R.string.malformed_file);
                    return result;
                }

                Checksum checksum = new CRC32();

                List<Tile2> tiles = new ArrayList<>();
                // Lines are summed and parsed in file order, with a cancellation check once per
                // line.
                while ((line = reader.readLine()) != null) {

                    if (isCancelled()) {
                        result.errorMessage = getString(R.string.aborted);
                        return result;
                    }

                    // A "#" line carries the CRC32 of all tile lines before it
                    if (line.startsWith("#")) {
                        // A match ends reading, so lines after the checksum line are ignored; a
                        // mismatch rejects the whole file before the database is touched.
                        if (checksum.getValue() != Long.parseLong(line.substring(1))) {
                            result.errorMessage = getString(R.string.malformed_file);
                            return result;
                        } else {
                            break;
                        }
                    }
                    // These are the same bytes export sums: the line's UTF-8 encoding without its
                    // terminator.
                    byte[] bytes = line.getBytes("UTF-8");
                    checksum.update(bytes, 0, bytes.length);

                    Tile2 t = new Tile2();

                    // The header version goes with every line to parsePayload.
                    t.parsePayload(line, version);
                    tiles.add(t);
                }

                // Without its "#" checksum line the file was cut short, and nothing was verified.
                if (line == null) {
                    result.errorMessage = getString(R.string.malformed_file);
                    return result;
                }

                // Everything was parsed and verified before the database is opened, so a bad file
                // never changes stored tiles.
                TileDatabase tiledb = QuickTask.fromContext(context).getTileDatabase();
                SQLiteDatabase database;

                try {
                    database = tiledb.getReadableDatabase();
                } catch (Exception e) {
                    result.errorMessage = e.getMessage();
                    return result;
                }

                // This is the last cancellation check. Once the transaction starts, the import
                // runs to a commit or a failure.
                if (isCancelled()) {
                    tiledb.releaseDatabase(database);
                    result.errorMessage = getString(R.string.aborted);
                    return result;
                }

                // One transaction, so a remove, insert or bind that throws leaves the stored tiles
                // as they were, and their services are enabled again.
                List<Tile2> stored = new ArrayList<>();
                try {
                    database.beginTransaction();
                    // stored is filled inside the transaction so that the catch rebinds the
                    // services of exactly the tiles that were removed.
                    stored.addAll(tiledb.loadTiles(context, database, false));
                    tiledb.removeTiles(database, stored);
                    for (Tile2 tile : tiles) {
                        tiledb.insertTile(context, database, tile);
                        // Each imported tile's service is bound right after its row is inserted.
                        QuickTileUtils.bindTile(context, tile.getService());
                    }
                    database.setTransactionSuccessful();
                } catch (RuntimeException e) {
                    // Without setTransactionSuccessful the endTransaction in finally rolls back.
                    // After the old services are rebound, the exception is rethrown to the outer
                    // catch, which records its message.
                    for (Tile2 tile : stored) {
                        QuickTileUtils.bindTile(context, tile.getService());
                    }
                    throw e;
                } finally {
                    // endTransaction runs only while a transaction is open, so a throwing
                    // beginTransaction does not lead to a second error; the database is released
                    // either way.
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                    tiledb.releaseDatabase(database);
                }

                // Reached only after the transaction committed.
                result.success = true;

            } catch (Exception e) {
                // Read errors, number-format errors and the rethrown RuntimeException all end here
                // with their message.
                result.errorMessage = e.getMessage();
            } finally {
                try {
                    // Close failures are ignored so they cannot replace the recorded result.
                    if (in != null)
                        in.close();
                } catch (IOException ignore) {
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (!result.success) {
                // With the fragment detached no toast is shown, but the fragment is still removed.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), context.getString(R.string.import_failed, result.errorMessage), Toast.LENGTH_LONG).show();
            } else {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), context.getString(R.string.import_executed), Toast.LENGTH_LONG).show();
            }
            dismissAndRemove();
        }

        @Override
        protected void onCancelled(Result result) {
            // A cancel that arrives after a committed import shows nothing. Otherwise the abort or
            // error message is shown, and unlike export nothing is undone here.
            if (!result.success) {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), context.getString(R.string.import_failed, result.errorMessage), Toast.LENGTH_LONG).show();
            }
            dismissAndRemove();
        }
    }

    /**
     * Passed from doInBackground to the UI-thread callbacks; errorMessage may stay null.
     */
    private static class Result {
        boolean success;
        String errorMessage;
    }
}
