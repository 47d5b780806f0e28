/*
 * Keeps user tiles in a SQLite table keyed by trimmed name, and tracks which numbered tile-service
 * slots are in use in a second table. Callers open a handle with getReadableDatabase or
 * getWritableDatabase, which take a lock, pass that handle to the tile methods, then close it with
 * releaseDatabase, which frees the lock. assignService picks a free slot for a tile; insertTile
 * then stores the tile and marks that slot taken, and removeTiles unbinds, deletes and frees it.
 * Inserts, updates and removals notify one registered listener under the instance monitor.
 */
package com.zenrotro.quicktask.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrotro.quicktask.services.tiles.QuickTileService;
import com.zenrotro.quicktask.services.tiles.QuickTileUtils;

import app.tile.Tile2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("Range")
public class TileDatabase extends SQLiteOpenHelper {
    private static final String TABLE_CURRENT        = "current";
    /**
     * One row per slot id, status 1 when a tile holds it and 0 when free; onCreate fills ids 1 to
     * MAX_SERVICES.
     */
    private static final String TABLE_SERVICES        = "services";
    private static final String COL_NAME             = "name";
    private static final String COL_LABEL            = "label";
    private static final String COL_SUBTEXT          = "subtext";
    private static final String COL_IMAGE            = "image";
    private static final String COL_VISIBLE          = "visible";
    private static final String COL_SERVICE          = "service";
    private static final String COL_STATE            = "state";
    private static final String COL_SECURE           = "secure";
    private static final String COL_COLLAPSE         = "collapse";

    /**
     * Used where no context is passed in: unbinding in removeTiles and binding during the
     * version-1 upgrade.
     */
    private final Context context;

    /**
     * Taken by the overridden get*Database methods and freed only in releaseDatabase, so each
     * successful open needs exactly one release on the same thread, or other threads block.
     */
    private final ReentrantLock lock;
    /**
     * Read and written only inside synchronized(this); told after insertTile or updateTile returns
     * SUCCESS and after each removeTiles call with a non-null list.
     */
    private ChangeListener listener;

    /**
     * DUPLICATED_NAME comes only from insertTile; GENERIC_ERROR covers a failed insert or update,
     * a negative service and having no free slot.
     */
    public enum ResultCode {
        SUCCESS,
        DUPLICATED_NAME,
        GENERIC_ERROR
    }

    TileDatabase(final Context context) {
        // File "tiles" at schema version 6: a new file runs onCreate, and an older one runs
        // onUpgrade with its stored version.
        super(context, "tiles", null, 6);
        this.lock = new ReentrantLock();
        this.context = context;
    }

    @FunctionalInterface
    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Rejects a name already present after trimming, then writes every column, marks the tile's
     * service slot as taken and notifies. The tile must already carry its slot, normally from
     * assignService. Example: " Wifi " is checked and stored as "Wifi".
     */
    public ResultCode insertTile(final Context context, final SQLiteDatabase db, final Tile2 tile) {
        final ContentValues cv = new ContentValues();
        final Cursor cursor = db.rawQuery("SELECT " + COL_NAME + " FROM " + TABLE_CURRENT +
                                          " WHERE " + COL_NAME + " = ?", new String[]{tile.getName().trim()});
        // Any matching row means the trimmed name is taken, and the cursor is closed before
        // returning.
        if (cursor.getCount() != 0) {
            cursor.close();
            return ResultCode.DUPLICATED_NAME;
        }
        cursor.close();

        cv.put(COL_NAME, tile.getName().trim());
        cv.put(COL_LABEL, tile.getLabel());
        cv.put(COL_SUBTEXT, tile.getSubtext());
        // Stores the drawable entry name rather than its id, so the image survives changes to
        // resource ids; a custom image (an imported tile's) is stored by its string form.
        if (tile.hasCustomImage()) {
            cv.put(COL_IMAGE, tile.getCustomImage().toString());
        } else {
            cv.put(COL_IMAGE, context.getResources().getResourceEntryName(tile.getImageResource()));
        }
        // Booleans become 0 or 1 to fit the INTEGER columns that loadTiles and the finders read
        // back with getInt.
        cv.put(COL_VISIBLE, tile.isVisible() ? 1 : 0);
        cv.put(COL_SERVICE, tile.getService());
        cv.put(COL_STATE, tile.getState());
        cv.put(COL_SECURE, tile.isSecure() ? 1 : 0);
        cv.put(COL_COLLAPSE, tile.isCollapse() ? 1 : 0);

        // insert returns -1 on failure; the slot row and the listener are then left untouched.
        if (db.insert(TABLE_CURRENT, null, cv) == -1) {
            return ResultCode.GENERIC_ERROR;
        }

        final ContentValues values = new ContentValues();
        values.put("status", 1);
        // If no services row has this id, nothing changes here and the insert still reports
        // SUCCESS.
        db.update(TABLE_SERVICES, values, " id = '" + tile.getService() + "'", null);

        synchronized (this) {
            if (listener != null) {
                listener.onChanged();
            }
        }
        return ResultCode.SUCCESS;
    }

    // closes the database and releases the lock taken when it was opened
    public void releaseDatabase(final SQLiteDatabase database) {
        try {
            database.close();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * For each tile, unbinds its service, deletes its row by name and sets its slot back to status
     * 0. A null list does nothing and sends no notice, while an empty list still notifies.
     */
    public void removeTiles(final SQLiteDatabase db, final List<Tile2> tiles) {
        if (tiles == null) {
            return;
        }

        for (final Tile2 tile : tiles) {
            QuickTileUtils.unbindTile(this.context, tile.getService());
            db.delete(TABLE_CURRENT, " " + COL_NAME + " = ?", new String[]{String.valueOf(tile.getName())});

            final ContentValues values = new ContentValues();
            values.put("status", 0);
            db.update(TABLE_SERVICES, values, " id = '" + tile.getService() + "'", null);
        }
        synchronized (this) {
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    /**
     * Reads every row into a Tile2 and silently skips any row that throws while being read,
     * including inside setImage. With full set, every "_black" is removed from the stored image
     * name before it is resolved, e.g. "x_black" becomes "x"; a null image name then throws and
     * its row is skipped.
     */
    public List<Tile2> loadTiles(final Context context, final SQLiteDatabase db, final boolean full) {
        final List<Tile2> tiles = new ArrayList<>();
        final Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CURRENT, new String[]{});

        while (cursor.moveToNext()) {
            try {
                final Tile2 tile = new Tile2();
                String imageResName = cursor.getString(cursor.getColumnIndex(COL_IMAGE));
                if (full) {
                    imageResName = imageResName.replace("_black", "");
                }
                tile.setName(cursor.getString(cursor.getColumnIndex(COL_NAME)));
                tile.setLabel(cursor.getString(cursor.getColumnIndex(COL_LABEL)));
                tile.setVisible(cursor.getInt(cursor.getColumnIndex(COL_VISIBLE)));
                tile.setService(cursor.getInt(cursor.getColumnIndex(COL_SERVICE)));
                tile.setState(cursor.getInt(cursor.getColumnIndex(COL_STATE)));
                tile.setSecure(cursor.getInt(cursor.getColumnIndex(COL_SECURE)));
                tile.setCollapse(cursor.getInt(cursor.getColumnIndex(COL_COLLAPSE)));
                tile.setSubtext(cursor.getString(cursor.getColumnIndex(COL_SUBTEXT)));

                tile.setImage(context, imageResName);
                tiles.add(tile);
            } catch (final Exception ignored) {

            }
        }
        cursor.close();
        return tiles;
    }

    /**
     * Takes the first row with status 0, in the order the query returns rows, and gives its id to
     * the tile without marking it taken; insertTile does that. When every slot is in use, it
     * returns GENERIC_ERROR and the tile's service is not changed.
     */
    public ResultCode assignService(final SQLiteDatabase db, final Tile2 tile) {
        int chosenId = -1;
        final Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SERVICES, new String[]{});
        while (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex("status")) == 0) {
                chosenId = cursor.getInt(cursor.getColumnIndex("id"));
                break;
            }
        }
        cursor.close();
        if (chosenId == -1) {
            return ResultCode.GENERIC_ERROR;
        }
        tile.setService(chosenId);
        return ResultCode.SUCCESS;
    }

    /**
     * Returns the first row whose service equals the given id, or null if there is none. Unlike
     * findTileByName, an exception while filling the tile is not caught; it propagates after the
     * cursor closes.
     */
    public Tile2 findTileByService(final Context context, final SQLiteDatabase db, final int service) {
        final Tile2 tile = new Tile2();

        final Cursor cursor = db.rawQuery("" +
                                          "SELECT * FROM " + TABLE_CURRENT +
                                          " WHERE " + COL_SERVICE + " = '" + service + "'", new String[]{});

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        try {
            tile.setName(cursor.getString(cursor.getColumnIndex(COL_NAME)));
            tile.setLabel(cursor.getString(cursor.getColumnIndex(COL_LABEL)));
            tile.setVisible(cursor.getInt(cursor.getColumnIndex(COL_VISIBLE)));
            // The stored image name is used as is, without the "_black" removal that loadTiles
            // does in full mode.
            tile.setImage(context, cursor.getString(cursor.getColumnIndex(COL_IMAGE)));
            tile.setService(cursor.getInt(cursor.getColumnIndex(COL_SERVICE)));
            tile.setState(cursor.getInt(cursor.getColumnIndex(COL_STATE)));
            tile.setSecure(cursor.getInt(cursor.getColumnIndex(COL_SECURE)));
            tile.setCollapse(cursor.getInt(cursor.getColumnIndex(COL_COLLAPSE)));
            tile.setSubtext(cursor.getString(cursor.getColumnIndex(COL_SUBTEXT)));
        } finally {
            cursor.close();
        }
        return tile;
    }

    /**
     * Looks up by the trimmed name, the same key that insertTile stores. Returns null when the
     * name is absent or when any field fails to read.
     */
    public Tile2 findTileByName(final Context context, final SQLiteDatabase db, final String name) {
        final Tile2 tile = new Tile2();

        final Cursor cursor = db.rawQuery("" +
                                          "SELECT * FROM " + TABLE_CURRENT +
                                          " WHERE " + COL_NAME + " = ?", new String[]{name.trim()});

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        try {
            tile.setName(cursor.getString(cursor.getColumnIndex(COL_NAME)));
            tile.setLabel(cursor.getString(cursor.getColumnIndex(COL_LABEL)));
            tile.setVisible(cursor.getInt(cursor.getColumnIndex(COL_VISIBLE)));
            tile.setImage(context, cursor.getString(cursor.getColumnIndex(COL_IMAGE)));
            tile.setService(cursor.getInt(cursor.getColumnIndex(COL_SERVICE)));
            tile.setState(cursor.getInt(cursor.getColumnIndex(COL_STATE)));
            tile.setSecure(cursor.getInt(cursor.getColumnIndex(COL_SECURE)));
            tile.setCollapse(cursor.getInt(cursor.getColumnIndex(COL_COLLAPSE)));
            tile.setSubtext(cursor.getString(cursor.getColumnIndex(COL_SUBTEXT)));
        } catch (final Exception ignored) {
            // The finally block still closes the cursor before this null reaches the caller.
            return null;
        } finally {
            cursor.close();
        }

        return tile;
    }

    // the lock stays held until releaseDatabase is called
    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Waits while another thread holds the database; the lock is reentrant, so nested opens on
        // one thread each need their own release.
        this.lock.lock();
        try {
            return super.getReadableDatabase();
        } catch (final Exception e) {
            // A failed open gives the lock back here, so the caller must not call releaseDatabase
            // for it.
            this.lock.unlock();
            throw e;
        }
    }


    /**
     * Same contract as getReadableDatabase: each successful call is matched by one
     * releaseDatabase.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        this.lock.lock();
        try {
            return super.getWritableDatabase();
        } catch (final Exception e) {
            this.lock.unlock();
            throw e;
        }
    }

    /**
     * Rewrites every column except the name in the row with the trimmed name, then binds the
     * tile's service if it is not bound yet, and notifies. A negative service, or no matching row,
     * returns GENERIC_ERROR without binding or notifying.
     */
    public ResultCode updateTile(final Context context, final SQLiteDatabase db, final Tile2 tile) {
        if (tile.getService() < 0) {
            return ResultCode.GENERIC_ERROR;
        }

        final ContentValues cv = new ContentValues();

        cv.put(COL_LABEL, tile.getLabel());
        cv.put(COL_SUBTEXT, tile.getSubtext());
        if (tile.hasCustomImage()) {
            cv.put(COL_IMAGE, tile.getCustomImage().toString());
        } else {
            cv.put(COL_IMAGE, context.getResources().getResourceEntryName(tile.getImageResource()));
        }
        cv.put(COL_VISIBLE, tile.isVisible() ? 1 : 0);
        cv.put(COL_SERVICE, tile.getService());
        cv.put(COL_STATE, tile.getState());
        cv.put(COL_SECURE, tile.isSecure() ? 1 : 0);
        cv.put(COL_COLLAPSE, tile.isCollapse() ? 1 : 0);
        if (db.update(TABLE_CURRENT, cv, " " + COL_NAME + " = ?", new String[]{tile.getName().trim()}) == 0) {
            return ResultCode.GENERIC_ERROR;
        }

        // Binding runs only after the row update has succeeded, so a failed update leaves the
        // service bindings as they were.
        if (!QuickTileUtils.isTileBound(context, tile.getService())) {
            QuickTileUtils.bindTile(context, tile.getService());
        }

        synchronized (this) {
            if (listener != null) {
                listener.onChanged();
            }
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setListener(final ChangeListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
    }

    public void clearListener() {
        synchronized (this) {
            this.listener = null;
        }
    }

    /**
     * Creates both tables at the current schema and inserts service ids 1 to MAX_SERVICES, all
     * with status 0.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CURRENT + " (" +
                   COL_NAME + " TEXT PRIMARY KEY NOT NULL, " +
                   COL_LABEL + " TEXT, " +
                   COL_VISIBLE + " INTEGER, " +
                   COL_IMAGE + " TEXT, " +
                   COL_SERVICE + " INTEGER, " +
                   COL_STATE + " INTEGER, " +
                   COL_SECURE + " INTEGER, " +
                   COL_COLLAPSE + " INTEGER, " +
                   COL_SUBTEXT + " TEXT)");

        db.execSQL("CREATE TABLE " + TABLE_SERVICES + " (" +
                   "id INTEGER PRIMARY KEY NOT NULL, " +
                   "status INTEGER)");

        for (int i = 1; i <= QuickTileService.MAX_SERVICES; ++i) {
            final ContentValues values = new ContentValues();
            values.put("id", i);
            values.put("status", 0);
            db.insert(TABLE_SERVICES, null, values);
        }
    }

    /**
     * Each block tests its own version range and they run in order. Example: 1 to 6 runs every
     * block except the last, unless the first block rebuilds and returns.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (oldVersion == 1 &&
            (newVersion == 2 || newVersion == 3 || newVersion == 4 || newVersion == 5 || newVersion == 6)) {
            // Starts above the limit, so if the count fails, the reset branch below is taken.
            int numberOfTiles = QuickTileService.MAX_SERVICES + 1;
            final Cursor countCursor = db.rawQuery("SELECT * FROM " + TABLE_CURRENT, new String[]{});
            try {
                numberOfTiles = countCursor.getCount();
            } catch (final Exception ignored) {
            } finally {
                countCursor.close();
            }

            // more tiles than service slots: start over with empty tables
            if (numberOfTiles > QuickTileService.MAX_SERVICES) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_CURRENT);
                // onCreate builds the full current schema, so the later blocks must not run on it;
                // hence the return.
                this.onCreate(db);
                return;
            }

            // Version-1 rows had no slot; the new columns hold -1 and 1 until the loop below
            // numbers the rows.
            db.execSQL("ALTER TABLE " + TABLE_CURRENT + " ADD COLUMN " + COL_SERVICE + " INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE " + TABLE_CURRENT + " ADD COLUMN " + COL_STATE + " INTEGER DEFAULT 1");
            db.execSQL("CREATE TABLE " + TABLE_SERVICES + " (" +
                       "id INTEGER PRIMARY KEY NOT NULL, " +
                       "status INTEGER)");

            // Gives the existing rows consecutive slots from 1, in cursor order, binding each one
            // and marking it taken; e.g. three tiles get 1, 2 and 3, and slots 4 to MAX_SERVICES
            // are inserted free.
            int uniqueIndex = 1;
            final Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CURRENT, new String[]{});
            try {
                while (cursor.moveToNext()) {
                    final String name = cursor.getString(cursor.getColumnIndex(COL_NAME));
                    final ContentValues cv = new ContentValues();
                    cv.put(COL_SERVICE, uniqueIndex);

                    QuickTileUtils.bindTile(this.context, uniqueIndex);

                    db.update(TABLE_CURRENT, cv, " " + COL_NAME + " = ?", new String[]{name.trim()});

                    final ContentValues values = new ContentValues();
                    values.put("id", uniqueIndex);
                    values.put("status", 1);
                    db.insert(TABLE_SERVICES, null, values);

                    ++uniqueIndex;
                }

                for (int i = uniqueIndex; i <= QuickTileService.MAX_SERVICES; ++i) {
                    final ContentValues values = new ContentValues();
                    values.put("id", i);
                    values.put("status", 0);
                    db.insert(TABLE_SERVICES, null, values);
                }

            } catch (final Exception ignored) {
            } finally {
                cursor.close();
            }
        }

        // Databases older than version 3 gain the secure column, with 0 for existing rows.
        if ((oldVersion == 2 ||
             oldVersion == 1) &&
            (newVersion == 3 || newVersion == 4 ||
             newVersion == 5 || newVersion == 6)) {
            db.execSQL("ALTER TABLE " + TABLE_CURRENT + " ADD COLUMN " + COL_SECURE + " INTEGER DEFAULT 0");
        }

        // Databases older than version 4 gain the collapse column, with 0 for existing rows.
        if ((oldVersion == 2 ||
             oldVersion == 1 ||
             oldVersion == 3) &&
            (newVersion == 4 ||
             newVersion == 5 || newVersion == 6)) {
            db.execSQL("ALTER TABLE " + TABLE_CURRENT + " ADD COLUMN " + COL_COLLAPSE + " INTEGER DEFAULT 0");
        }

        if (oldVersion <= 5 && newVersion >= 6) {
            // Existing rows get an empty subtext instead of null.
            db.execSQL("ALTER TABLE " + TABLE_CURRENT + " ADD COLUMN " + COL_SUBTEXT + " TEXT DEFAULT ''");
        }

        // Adds slots 21 to MAX_SERVICES as free rows, on top of the lower ids that version 4
        // already holds.
        if (oldVersion == 4 && newVersion >= 5) {
            for (int i = 21; i <= QuickTileService.MAX_SERVICES; ++i) {
                final ContentValues values = new ContentValues();
                values.put("id", i);
                values.put("status", 0);
                db.insert(TABLE_SERVICES, null, values);
            }
        }
    }
}
