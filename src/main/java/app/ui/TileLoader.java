package app.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.zenrotro.quicktask.core.QuickTask;
import com.zenrotro.quicktask.core.TileDatabase;

import app.tile.Tile2;

import java.util.List;

public class TileLoader extends AsyncTaskLoader<List<Tile2>> implements TileDatabase.ChangeListener {

    private List<Tile2> tiles;
    private Handler handler = new Handler(Looper.getMainLooper());

    public TileLoader(Context context) {
        super(context);
    }

    /**
     * The database is released in finally, so a failed load still frees the handle. The result is
     * cached in deliverResult, on the main thread, so a cancelled or reset load leaves no trace.
     */
    @Override
    public List<Tile2> loadInBackground() {
        TileDatabase database = QuickTask.fromContext(getContext().getApplicationContext()).getTileDatabase();
        SQLiteDatabase db = database.getReadableDatabase();
        try {
            return database.loadTiles(getContext(), db, true);
        } finally {
            database.releaseDatabase(db);
        }
    }

    @Override
    public void deliverResult(List<Tile2> data) {
        tiles = data;
        super.deliverResult(data);
    }

    /**
     * Clearing the listener on reset stops database changes from triggering loads after the loader
     * is gone.
     */
    @Override
    protected void onReset() {
        onStopLoading();

        if (tiles != null) {
            tiles = null;
        }
        QuickTask.fromContext(getContext().getApplicationContext()).getTileDatabase().clearListener();
    }

    @Override
    protected void onStartLoading() {
        if (tiles != null) {
            deliverResult(tiles);
        }

        // Registering on every start replaces any earlier listener, so only this loader is
        // notified.
        QuickTask.fromContext(getContext().getApplicationContext()).getTileDatabase().setListener(this);

        if (takeContentChanged() || tiles == null) {
            forceLoad();
        }
    }

    @Override
    public void onChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onContentChanged();
            }
        });
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
