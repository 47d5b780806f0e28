/*
 * Checks that TileDatabase creates its schema fresh and upgrades older files. For an upgrade,
 * create writes an old-schema database file named tiles by hand and closes it; the next
 * getReadableDatabase on tiledb opens that file and brings it to the current version. columns
 * lists the tile table's columns in order, and slots lists the service slot statuses while
 * checking their ids. The loop test deletes the file before each version so every round starts
 * empty.
 */
package com.zenrotro.quicktask.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.tile.Tile2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.zenrotro.quicktask.TaskerHost.enabledState;
import static org.junit.Assert.assertEquals;

/**
 * Job 18: the database is created at version 6 with 40 free service slots, and databases of
 * versions 1 to 5 (built here by hand from what onUpgrade adds) are brought up to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TileDatabaseTest {

    private static final List<String> COLUMNS = Arrays.asList(
            "name", "label", "visible", "image", "service", "state", "secure", "collapse", "subtext");

    private final Context context = RuntimeEnvironment.getApplication();
    private final TileDatabase tiledb = QuickTask.fromContext(context).getTileDatabase();

    @Test
    public void createsVersion6With40FreeSlots() {
        final SQLiteDatabase db = tiledb.getReadableDatabase();
        try {
            assertEquals(6, db.getVersion());
            assertEquals(COLUMNS, columns(db));
            // Forty rows, each with status 0, meaning free; slots also checks that the ids run 1
            // to 40.
            assertEquals(Collections.nCopies(40, 0), slots(db));
        } finally {
            tiledb.releaseDatabase(db);
        }
    }

    @Test
    public void upgradesVersion1GivingEachTileItsOwnSlot() {
        // Version 1 has only the tile table, with no service column and no slots table.
        final SQLiteDatabase old = create(1);
        for (final String name : new String[]{"a", "b"}) {
            old.execSQL("INSERT INTO current (name, label, visible, image) VALUES (?, 'L', 1, 'account')",
                    new Object[]{name});
        }
        // Closing releases the file, so the helper opens it on its own and reads the stored
        // version 1.
        old.close();

        final SQLiteDatabase db = tiledb.getReadableDatabase();
        try {
            assertEquals(COLUMNS, columns(db));
            final List<Integer> expected = new ArrayList<>(Collections.nCopies(40, 0));
            // Tiles a and b take slots 1 and 2 in insertion order; list indexes 0 and 1 stand for
            // slot ids 1 and 2.
            expected.set(0, 1);
            expected.set(1, 1);
            assertEquals(expected, slots(db));
            final Tile2 b = tiledb.findTileByName(context, db, "b");
            assertEquals(2, b.getService());
            // Upgraded version 1 tiles get state 1 and an empty subtext, since neither column
            // existed before.
            assertEquals(1, b.getState());
            assertEquals("", b.getSubtext());
        } finally {
            tiledb.releaseDatabase(db);
        }
        // The upgrade also enables the tile service component for each slot it assigns.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(2));
    }

    @Test
    public void upgradesVersion1WithMoreTilesThanSlotsToEmptyTables() {
        final SQLiteDatabase old = create(1);
        // Inserts 41 tiles, one more than the 40 slots; the expected outcome is an empty tile
        // table with every slot free.
        for (int i = 0; i < 41; i++) {
            old.execSQL("INSERT INTO current (name, label, visible, image) VALUES (?, 'L', 1, 'account')",
                    new Object[]{"t" + i});
        }
        old.close();

        final SQLiteDatabase db = tiledb.getReadableDatabase();
        try {
            assertEquals(COLUMNS, columns(db));
            assertEquals(0, tiledb.loadTiles(context, db, false).size());
            assertEquals(Collections.nCopies(40, 0), slots(db));
        } finally {
            tiledb.releaseDatabase(db);
        }
    }

    /** Versions 2 to 5 keep their tile and its taken slot, gain the later columns and 40 slots. */
    @Test
    public void upgradesVersions2To5() {
        for (int version = 2; version <= 5; version++) {
            // The name must match the file the helper opens; deleting it gives each version a
            // fresh schema.
            context.deleteDatabase("tiles");
            final SQLiteDatabase old = create(version);
            old.execSQL("INSERT INTO current (name, label, visible, image, service, state) VALUES ('a', 'L', 1, 'account', 3, 0)");
            // Marks slot 3 as taken, matching the tile stored on service 3.
            old.execSQL("UPDATE services SET status = 1 WHERE id = 3");
            old.close();

            final SQLiteDatabase db = tiledb.getReadableDatabase();
            try {
                assertEquals(COLUMNS, columns(db));
                final List<Integer> expected = new ArrayList<>(Collections.nCopies(40, 0));
                // Index 2 is slot id 3, the only slot still taken after the upgrade.
                expected.set(2, 1);
                assertEquals("from version " + version, expected, slots(db));
                final Tile2 tile = tiledb.findTileByName(context, db, "a");
                assertEquals(3, tile.getService());
                assertEquals(0, tile.getState());
                // secure, collapse and subtext are absent in some old versions; after the upgrade
                // they read false, false and an empty string.
                assertEquals(false, tile.isSecure());
                assertEquals(false, tile.isCollapse());
                assertEquals("", tile.getSubtext());
            } finally {
                tiledb.releaseDatabase(db);
            }
        }
    }

    /**
     * The schema of an old version: version 1 had the tile table alone; 2 added service, state and
     * the slots, 3 secure, 4 collapse with 20 slots only; 5 had 40 slots.
     */
    private SQLiteDatabase create(final int version) {
        // Uses the same path the helper opens, so the helper upgrades this file instead of
        // creating a new one.
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("tiles"), null);
        db.execSQL("CREATE TABLE current (name TEXT PRIMARY KEY NOT NULL, label TEXT, visible INTEGER, image TEXT"
                + (version >= 2 ? ", service INTEGER, state INTEGER" : "")
                + (version >= 3 ? ", secure INTEGER" : "")
                + (version >= 4 ? ", collapse INTEGER" : "") + ")");
        if (version >= 2) {
            db.execSQL("CREATE TABLE services (id INTEGER PRIMARY KEY NOT NULL, status INTEGER)");
            // Version 4 gets only 20 slots, so the upgrade must add slots 21 to 40.
            for (int i = 1; i <= (version == 4 ? 20 : 40); i++) {
                final ContentValues values = new ContentValues();
                values.put("id", i);
                values.put("status", 0);
                db.insert("services", null, values);
            }
        }
        // The stored version is what makes the helper run the upgrade from that version on its
        // next open.
        db.setVersion(version);
        return db;
    }

    private static List<String> columns(final SQLiteDatabase db) {
        final List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(current)", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }

    /** Slot statuses in id order, which must be 1..40. */
    private static List<Integer> slots(final SQLiteDatabase db) {
        final List<Integer> statuses = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT id, status FROM services ORDER BY id", null)) {
            while (c.moveToNext()) {
                // Requires each id to equal its position plus one, so gaps fail; for ids 1, 2, 4,
                // the third row expects 3 and fails.
                assertEquals(statuses.size() + 1, c.getInt(0));
                statuses.add(c.getInt(1));
            }
        }
        return statuses;
    }
}
