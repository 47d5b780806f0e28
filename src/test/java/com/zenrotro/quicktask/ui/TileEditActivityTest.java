/*
 * Runs the tile editor against the app's TileDatabase, with TaskerHost helpers seeding tiles and
 * reading tiles and component states back. A new tile is saved onto the next free service slot and
 * its component is enabled. Invalid input is refused with a toast and leaves the database and
 * components as they were. A tile opened from TileListActivity keeps its slot and its name. Saves
 * complete later than the click, so the tests wait for the activity to finish or for the toast
 * instead of checking right away.
 */
package com.zenrotro.quicktask.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.core.QuickTask;
import com.zenrotro.quicktask.core.TileDatabase;

import app.tile.Tile2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zenrotro.quicktask.TaskerHost.addTile;
import static com.zenrotro.quicktask.TaskerHost.enabledState;
import static com.zenrotro.quicktask.TaskerHost.findTile;
import static com.zenrotro.quicktask.TaskerHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tile editor: a new tile, its refusals, and editing a tile opened from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class TileEditActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Obtained through QuickTask from the application, once per test instance.
     */
    private final TileDatabase database = QuickTask.fromContext(app).getTileDatabase();

    @Test
    public void newTileIsStoredOnAFreeSlotWithItsServiceEnabled() throws Exception {
        // With one tile already stored, the new tile is expected on slot 2.
        addTile("taken", "taken label", "alarm", 0);
        final TileEditActivity activity = Robolectric.buildActivity(TileEditActivity.class,
                new Intent(app, TileEditActivity.class)).setup().get();
        text(activity, R.id.editTextName).setText("lamp");
        text(activity, R.id.editTextLabel).setText("Lamp");
        text(activity, R.id.editTextSubtext).setText("on");
        ((Switch) activity.findViewById(R.id.switchSecure)).setChecked(true);
        ((Switch) activity.findViewById(R.id.switchCollapse)).setChecked(true);
        activity.findViewById(R.id.imageButton).performClick();
        // The image button starts SelectImageActivity for a result, and receiveResult hands back a
        // drawable id as that activity would.
        final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectImageActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("image_result", R.drawable.weather_sunny));

        activity.findViewById(R.id.fab_add_save).performClick();
        waitFor(activity::isFinishing);

        final Tile2 tile = findTile("lamp");
        assertEquals("Lamp", tile.getLabel());
        assertEquals("on", tile.getSubtext());
        assertEquals(R.drawable.weather_sunny, tile.getImageResource());
        assertTrue(tile.isSecure());
        assertTrue(tile.isCollapse());
        // Slot 2 is both recorded on the tile and enabled as a component.
        assertEquals(2, tile.getService());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(2));
    }

    @Test
    public void refusesEmptyNameInvalidNameEmptyLabelAndDuplicateName() throws Exception {
        addTile("lamp", "lamp label", "alarm", 0);
        // Built without an intent, the editor starts a new tile.
        final TileEditActivity activity = Robolectric.buildActivity(TileEditActivity.class).setup().get();
        final EditText name = text(activity, R.id.editTextName);
        final EditText label = text(activity, R.id.editTextLabel);

        // The checks run in order: empty name, then characters other than letters, digits and
        // dots, then empty label, then a name already taken.
        save(activity);
        assertEquals("The tile name is empty", ShadowToast.getTextOfLatestToast());
        name.setText("my lamp");
        label.setText("Lamp");
        save(activity);
        assertEquals("The name may use only letters, digits and dots", ShadowToast.getTextOfLatestToast());
        name.setText("lamp");
        label.setText("");
        save(activity);
        assertEquals("The label is empty", ShadowToast.getTextOfLatestToast());
        label.setText("Other");
        save(activity);
        // This last refusal arrives later than the others, so the test waits for its toast.
        waitFor(() -> "A tile with this name already exists".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(activity.isFinishing());
        assertEquals("lamp label", findTile("lamp").getLabel());
        // The refused save left slot 2's component in its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, enabledState(2));
    }

    @Test
    public void tappedTileIsEditedOnItsOwnSlotWithItsNameLocked() throws Exception {
        final Tile2 gone = addTile("gone", "gone label", "alarm", 0);
        addTile("lamp", "lamp label", "alarm", 0);
        final SQLiteDatabase db = database.getWritableDatabase();
        try {
            // Removing the first tile leaves slot 1 free while lamp stays on slot 2.
            database.removeTiles(db, Collections.singletonList(gone));
        } finally {
            database.releaseDatabase(db);
        }
        final TileListActivity list = Robolectric.buildActivity(TileListActivity.class).setup().get();
        final ListView listView = list.findViewById(R.id.listView);
        waitFor(() -> listView.getChildCount() == 1);
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        // Tapping the row yields the editor intent for that tile.
        final Intent edit = shadowOf(list).getNextStartedActivity();

        final TileEditActivity activity = Robolectric.buildActivity(TileEditActivity.class, edit).setup().get();
        final EditText name = text(activity, R.id.editTextName);
        assertEquals("lamp", name.getText().toString());
        // The name of an existing tile is shown but cannot be edited.
        assertFalse(name.isEnabled());
        assertEquals("lamp label", text(activity, R.id.editTextLabel).getText().toString());
        text(activity, R.id.editTextLabel).setText("Desk lamp");
        save(activity);
        waitFor(activity::isFinishing);

        final Tile2 tile = findTile("lamp");
        assertEquals("Desk lamp", tile.getLabel());
        assertEquals(R.drawable.alarm, tile.getImageResource());
        // The edit stays on slot 2 even though slot 1 is free, and the tile keeps the image it
        // had.
        assertEquals(2, tile.getService());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(2));
        // Slot 1, emptied by the removal, is disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(1));
    }

    private static EditText text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void save(Activity activity) {
        activity.findViewById(R.id.fab_add_save).performClick();
    }
}
