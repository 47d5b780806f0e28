/*
 * Writes every stored tile as a text backup to a document named by a URI, from a retained headless
 * fragment that shows a cancelable progress dialog while an AsyncTask does the work. onCreate
 * starts the task once, while onStart and onStop create and dismiss the dialog for whichever
 * activity is current. Cancelling the dialog only flags the task. The task loads tiles from
 * TileDatabase and releases the database, then writes a version line, one payload line per tile
 * and a CRC32 line over the payloads. When the task finishes or is cancelled, it toasts the
 * outcome, deletes the partly written document if cancelled without success, and removes the
 * fragment.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.core.QuickTask;
import com.zenrotro.quicktask.core.TileDatabase;

import app.tile.Tile2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class TileExportFragment extends Fragment implements DialogInterface.OnCancelListener {

    public static final String TAG = "a";

    private AlertDialog dialog;
    /**
     * Created once in onCreate; the retained instance keeps the same task across activity
     * recreation.
     */
    private ExportTask task;

    /**
     * The URI travels in the arguments under "uri", which onCreate reads back to build the task.
     */
    public static TileExportFragment newInstance(Uri uri) {
        TileExportFragment fragment = new TileExportFragment();
        Bundle b = new Bundle();
        b.putParcelable("uri", uri);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Back press cancels this dialog, and the cancel reaches onCancel through the listener set
     * here.
     */
    private AlertDialog createProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.export_data);
        progressDialog.setMessage(getString(R.string.wait_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this);
        return progressDialog;
    }

    /**
     * Called from both task callbacks. commitAllowingStateLoss lets removal go through when the
     * task ends after the activity saved its state, and the null check covers a detached fragment.
     */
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
        // Retaining the instance stops onCreate from running again on a configuration change, so
        // the export starts only once.
        setRetainInstance(true);

        Bundle args = getArguments();
        task = new ExportTask(getActivity().getApplicationContext(), args.getParcelable("uri"));
        task.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new dialog per start ties it to the current activity's window; onStop dismisses it so
        // it does not outlive that activity.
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
        // cancel(false) does not interrupt the worker. doInBackground polls isCancelled, and
        // AsyncTask then calls onCancelled instead of onPostExecute.
        task.cancel(false);
    }

    public static String buildBackupFileName(Context context) {
        // Gives the lower-cased app name, an underscore, a twelve-digit local timestamp and a
        // literal .bck suffix; an app name "Demo" yields demo_ followed by twelve digits and .bck.
        return context.getString(R.string.app_name).toLowerCase() + "_" + new SimpleDateFormat("yyyyMMddHHmm'.bck'", Locale.getDefault()).format(new Date());
    }

    @SuppressLint("StaticFieldLeak")
    private class ExportTask extends AsyncTask<Void, Object, Result> {

        /**
         * Application context, so the task holds no activity reference while it runs.
         */
        private Context context;
        private Uri uri;

        public ExportTask(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        /**
         * Deletes the target only when its flags column has FLAG_SUPPORTS_DELETE. An empty cursor,
         * a missing column or any exception leaves the document in place, and the cursor is closed
         * on every path.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void deleteCreatedDocument() {
            ContentResolver resolver = context.getContentResolver();

            Cursor cursor = resolver.query(uri, null, null, null, null);

            if (cursor == null)
                return;

            try {

                if (!cursor.moveToFirst())
                    return;

                int documentFlags = cursor.getInt(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS));

                boolean supportsDeletion = (documentFlags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0;

                if (supportsDeletion) {
                    DocumentsContract.deleteDocument(resolver, uri);
                }

            } catch (Exception ignore) {
                //ignore
            } finally {
                cursor.close();
            }
        }

        @Override
        protected Result doInBackground(Void... params) {
            TileDatabase tiledb = QuickTask.fromContext(context).getTileDatabase();

            // success starts false, so every early return below reports failure; errorMessage is
            // set only when an exception is caught.
            Result result = new Result();
            result.success = false;

            SQLiteDatabase database;
            try {
                database = tiledb.getReadableDatabase();
            } catch (Exception e) {
                return result;
            }

            // The database is released on each exit, this early cancel included.
            if (isCancelled()) {
                tiledb.releaseDatabase(database);
                return result;
            }

            List<Tile2> tiles;

            // Releasing in finally frees the database even when loadTiles throws, and every tile
            // is loaded before any output is opened.
            try {
                tiles = tiledb.loadTiles(context, database, false);
            } finally {
                tiledb.releaseDatabase(database);
            }

            // With no tiles nothing is opened or written, and the result is a failure with no
            // message.
            if (tiles.size() == 0)
                return result;

            ParcelFileDescriptor fd = null;
            PrintWriter out = null;
            try {
                fd = context.getContentResolver().openFileDescriptor(uri, "w");

                if (fd == null)
                    return result;

                out = new PrintWriter(new FileOutputStream(fd.getFileDescriptor()));
                // Format: version line, one line per tile, then the CRC32 of all tile lines
                Checksum checksum = new CRC32();
                // Import skips the first character of this line and rejects any value above 46.
                out.println("#46");
                for (Tile2 tile : tiles) {
                    // Returning here still runs the finally that closes the writer and descriptor,
                    // and onCancelled then deletes the partial document.
                    if (isCancelled())
                        return result;
                    String payload = tile.toPayload();
                    byte[] bytes = payload.getBytes("UTF-8");
                    // Only each payload's UTF-8 bytes are summed, never the line separator:
                    // payloads "A" then "B" give the CRC32 of the two bytes "AB", which import
                    // recomputes the same way.
                    checksum.update(bytes, 0, bytes.length);
                    out.println(payload);
                }
                // getValue is an unsigned 32-bit value held in a long, written in decimal and read
                // back by import with Long.parseLong.
                out.println("#" + checksum.getValue());
                // PrintWriter keeps write errors to itself; checkError flushes and reports them.
                result.success = !out.checkError();
            } catch (Exception e) {
                // Any exception leaves success false and carries its message to the toast.
                result.errorMessage = e.getMessage();
            } finally {
                // The writer closes before the descriptor it writes through; failures from either
                // close are ignored.
                try {
                    if (out != null)
                        out.close();
                } catch (Exception ignore) {
                }

                try {
                    if (fd != null)
                        fd.close();
                } catch (IOException ignore) {
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            // With the fragment detached no toast is shown, but the fragment is still removed.
            if (!result.success) {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), context.getString(R.string.export_failed, result.errorMessage), Toast.LENGTH_LONG).show();
            } else {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), context.getString(R.string.export_executed), Toast.LENGTH_LONG).show();
            }
            dismissAndRemove();
        }

        @Override
        protected void onCancelled(Result result) {
            // A task cancelled after a successful write keeps its document and shows no toast.
            if (!result.success) {
                deleteCreatedDocument();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), context.getString(R.string.export_failed, result.errorMessage), Toast.LENGTH_LONG).show();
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
