package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.core.QuickTask;
import com.zenrotro.quicktask.core.TileDatabase;
import com.zenrotro.quicktask.ui.TileListActivity;

import app.tile.Tile2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import static com.zenrotro.quicktask.TaskerHost.addTile;
import static com.zenrotro.quicktask.TaskerHost.enabledState;
import static com.zenrotro.quicktask.TaskerHost.waitFor;
import static com.zenrotro.quicktask.TaskerHost.withDatabaseHeld;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 and 9: export and import of the tiles from the tile list's menu, the document picker
 * played by the result it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class TileBackupTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final TileDatabase tiledb = QuickTask.fromContext(context).getTileDatabase();
    private ActivityController<TileListActivity> controller;
    private TileListActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(TileListActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void exportWritesVersionTileLinesAndChecksum() throws Exception {
        addTile("first", "One", "sub", "account", 3, 0, true, false);
        addTile("second", "Two", "", "account", 12, 2, false, true);
        final File file = temp.newFile("tiles.bck");

        final Intent picker = runBackup(R.id.export_data, file);

        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches(
                context.getString(R.string.app_name).toLowerCase() + "_\\d{12}\\.bck"));
        final String first = line(true, R.drawable.account, "first", "One", 3, 0, false, "", true, "sub");
        final String second = line(false, R.drawable.account, "second", "Two", 12, 2, true, "", true, "");
        assertEquals(Arrays.asList("#46", first, second, "#" + crc(first, second)),
                Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        assertEquals("Tiles exported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWithoutTilesFails() throws Exception {
        final File file = temp.newFile("tiles.bck");

        runBackup(R.id.export_data, file);

        assertEquals("Export failed: null", ShadowToast.getTextOfLatestToast());
        assertEquals(0, file.length());
    }

    /** A write that fails, here on a full device, is reported as a failed export. */
    @Test
    public void exportReportsAFailedWrite() throws Exception {
        addTile("first", "One", "account", 0);

        runBackup(R.id.export_data, new File("/dev/full"));

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Export failed"));
    }

    /** The app sent to the background while an export or import runs gets the result toast. */
    @Test
    public void backupFinishingInTheBackgroundReportsItsResult() throws Exception {
        addTile("first", "One", "account", 0);
        for (final int menuItem : new int[]{R.id.export_data, R.id.import_data}) {
            final File file = menuItem == R.id.export_data ? temp.newFile() : write("#46", "#0");
            runBackup(menuItem, file, () -> controller.pause().saveInstanceState(new Bundle()).stop());
            controller.restart().resume();
        }
        assertEquals("Tiles imported", ShadowToast.getTextOfLatestToast());
        assertEquals(0, loadTiles().size());
    }

    @Test
    public void importReplacesTilesAndEnablesTheirServices() throws Exception {
        addTile("old", "Old", "", "account", 5, 0, false, false);
        final String x = line(true, R.drawable.account, "x", "X", 2, 1, false, "", true, "sx");
        final String y = line(false, R.drawable.account, "y", "Y", 7, 0, true, "file:///sdcard/y.png", false, "");

        runBackup(R.id.import_data, write("#46", x, y, "#" + crc(x, y)));

        assertEquals("Tiles imported", ShadowToast.getTextOfLatestToast());
        final List<Tile2> tiles = loadTiles();
        assertEquals(2, tiles.size());
        final Tile2 tx = tiles.get(0);
        assertEquals(Arrays.asList("x", "X", "sx", 2, 1, true, false),
                Arrays.asList(tx.getName(), tx.getLabel(), tx.getSubtext(), tx.getService(), tx.getState(),
                        tx.isSecure(), tx.isCollapse()));
        assertEquals(R.drawable.account, tx.getImageResource());
        assertEquals("y", tiles.get(1).getName());
        assertTrue(tiles.get(1).isCollapse());
        assertEquals("file:///sdcard/y.png", tiles.get(1).getCustomImage().toString());
        assertEquals(Arrays.asList(2, 7), takenSlots());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(2));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(7));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(5));
    }

    /**
     * A wrong checksum, a newer version, a malformed tile line, a missing checksum and a tile that
     * fails to store are refused; the tiles stay.
     */
    @Test
    public void importRefusesBadFilesAndKeepsTheTiles() throws Exception {
        addTile("old", "Old", "", "account", 5, 0, false, false);
        final String line = line(false, R.drawable.account, "x", "X", 2, 1, false, "", true, "");
        final String nineFields = line(false, R.drawable.account, "x", "X", 2, 1, false, "", true);

        runBackup(R.id.import_data, write("#46", line, "#" + (crc(line) + 1)));
        assertEquals("Import failed: The file is not a valid tile backup", ShadowToast.getTextOfLatestToast());

        runBackup(R.id.import_data, write("#47", line, "#" + crc(line)));
        assertEquals("Import failed: The file is not a valid tile backup", ShadowToast.getTextOfLatestToast());

        runBackup(R.id.import_data, write("#46", nineFields, "#" + crc(nineFields)));
        assertEquals("Import failed: Malformed payload", ShadowToast.getTextOfLatestToast());

        runBackup(R.id.import_data, write("#46", line));
        assertEquals("Import failed: The file is not a valid tile backup", ShadowToast.getTextOfLatestToast());

        // A tile whose icon this version cannot resolve fails the import after the first tile.
        final String unknownIcon = line(false, 1, "z", "Z", 3, 1, false, "", true, "");
        runBackup(R.id.import_data, write("#46", line, unknownIcon, "#" + crc(line, unknownIcon)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed"));

        final List<Tile2> tiles = loadTiles();
        assertEquals(1, tiles.size());
        assertEquals("old", tiles.get(0).getName());
        assertEquals(Arrays.asList(5), takenSlots());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(5));
    }

    /**
     * Picks the menu item and returns the document as the picker would, then waits for the result
     * toast; gives the picker's intent.
     */
    private Intent runBackup(final int menuItem, final File file) throws InterruptedException {
        return runBackup(menuItem, file, () -> { });
    }

    /** As above, and runs the step while the backup waits for the database. */
    private Intent runBackup(final int menuItem, final File file, final Runnable step) throws InterruptedException {
        final int toasts = ShadowToast.shownToastCount();
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
        final ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        withDatabaseHeld(() -> {
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            step.run();
        });
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        return picker.intent;
    }

    private File write(final String... lines) throws Exception {
        final File file = temp.newFile();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    /** A tile line: secure, icon id, name, label, service, state, collapse, image Uri, visible, subtext. */
    private static String line(final Object... fields) {
        final StringBuilder line = new StringBuilder().append(fields[0]);
        for (int i = 1; i < fields.length; i++) {
            line.append('\u0007').append(fields[i]);
        }
        return line.toString();
    }

    private static long crc(final String... lines) {
        final CRC32 crc = new CRC32();
        for (final String line : lines) {
            crc.update(line.getBytes(StandardCharsets.UTF_8));
        }
        return crc.getValue();
    }

    private List<Tile2> loadTiles() {
        final SQLiteDatabase db = tiledb.getReadableDatabase();
        try {
            return tiledb.loadTiles(context, db, false);
        } finally {
            tiledb.releaseDatabase(db);
        }
    }

    private List<Integer> takenSlots() {
        final List<Integer> ids = new ArrayList<>();
        final SQLiteDatabase db = tiledb.getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT id FROM services WHERE status = 1 ORDER BY id", null)) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        } finally {
            tiledb.releaseDatabase(db);
        }
        return ids;
    }
}
