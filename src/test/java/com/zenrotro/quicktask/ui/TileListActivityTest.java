/*
 * Checks the tile list against the app's TileDatabase, seeding tiles through TaskerHost helpers
 * while the activity is open. The list loads later than the activity starts, so each check waits
 * for the expected count, and adding a tile while the list is shown makes it reload. Tiles whose
 * image is a content URI stay hidden while the required read permissions are missing. The add
 * button refuses at 40 tiles. Deleting through the long-press action mode frees the tile's slot
 * and disables its component, even when the activity is stopped or destroyed before the deletion
 * ends.
 */
package com.zenrotro.quicktask.ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.ListView;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.core.QuickTask;
import com.zenrotro.quicktask.core.TileDatabase;

import app.tile.Tile2;
import permissions.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.zenrotro.quicktask.TaskerHost.addTile;
import static com.zenrotro.quicktask.TaskerHost.enabledState;
import static com.zenrotro.quicktask.TaskerHost.findTile;
import static com.zenrotro.quicktask.TaskerHost.waitFor;
import static com.zenrotro.quicktask.TaskerHost.withDatabaseHeld;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tile list: loading and refreshing, the custom image rule, the 40-tile cap of the add button
 * and deleting through the long-press action mode.
 */
@RunWith(RobolectricTestRunner.class)
public class TileListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TileDatabase database = QuickTask.fromContext(app).getTileDatabase();

    @Test
    public void listsStoredTilesAndRefreshesWhenTheDatabaseChanges() throws Exception {
        addTile("alpha", "alpha", "alarm", 0);
        final TileListActivity activity = Robolectric.buildActivity(TileListActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 1);
        assertEquals("alpha", ((Tile2) list.getItemAtPosition(0)).getName());

        // Added while the list is open, with no action from the test, the new tile still appears.
        addTile("beta", "beta", "alarm", 0);
        waitFor(() -> list.getCount() == 2);
    }

    @Test
    public void hidesTilesWithACustomImageWhileTheReadPermissionIsMissing() throws Exception {
        addTile("plain", "plain", "alarm", 0);
        // A content URI as image marks a custom picture, which the list hides until the
        // permissions are granted.
        addTile("photo", "photo", "content://media/external/images/media/7", 0);
        final TileListActivity activity = Robolectric.buildActivity(TileListActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 1);
        assertEquals("plain", ((Tile2) list.getItemAtPosition(0)).getName());

        // After the grant, adding a third tile makes the list reload, and the hidden tile is shown
        // with it.
        shadowOf(app).grantPermissions(PermissionHelper.getRequiredPermissions());
        addTile("third", "third", "alarm", 0);
        waitFor(() -> list.getCount() == 3);
    }

    @Test
    public void addButtonOpensTheEditorBelowFortyTilesOnly() throws Exception {
        // i runs from 1 to 39, so 39 tiles are stored, one below the cap.
        for (int i = 1; i < 40; i++) {
            addTile("t" + i, "t" + i, "alarm", 0);
        }
        final TileListActivity activity = Robolectric.buildActivity(TileListActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 39);
        activity.findViewById(R.id.fab_add_tile).performClick();
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TileEditActivity.class.getName(), next.getComponent().getClassName());

        // The 40th tile reaches the cap; the button then shows a toast and starts nothing.
        addTile("t40", "t40", "alarm", 0);
        waitFor(() -> list.getCount() == 40);
        activity.findViewById(R.id.fab_add_tile).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("You can have at most 40 tiles", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressDeleteRemovesTilesFreesSlotsAndDisablesServices() throws Exception {
        addTile("alpha", "alpha", "alarm", 0);
        addTile("beta", "beta", "alarm", 0);
        final TileListActivity activity = Robolectric.buildActivity(TileListActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView);
        // Child views are awaited too, since deleteRow long-presses a row view.
        waitFor(() -> list.getCount() == 2 && list.getChildCount() == 2);
        // Row order is not assumed, so alpha's position is looked up.
        final int alphaRow = "alpha".equals(((Tile2) list.getItemAtPosition(0)).getName()) ? 0 : 1;

        deleteRow(list, alphaRow, () -> { });
        // The list being enabled again, with one row left, marks the end of the deletion.
        waitFor(() -> list.getCount() == 1 && list.isEnabled());

        assertEquals("beta", ((Tile2) list.getItemAtPosition(0)).getName());
        // The delete fragment is gone once the deletion is over.
        assertNull(activity.getFragmentManager().findFragmentByTag(TileDeleteFragment.TAG));
        // alpha, added first, held slot 1, which is now disabled; beta keeps slot 2.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(2));
        final SQLiteDatabase db = database.getWritableDatabase();
        try {
            assertNull(database.findTileByName(app, db, "alpha"));
            final Tile2 next = new Tile2();
            database.assignService(db, next);
            // The freed slot 1 is the one handed to the next tile.
            assertEquals(1, next.getService());
        } finally {
            database.releaseDatabase(db);
        }
    }

    /**
     * A deletion that ends after the list went to the background, or after it was closed, is
     * finished without a crash.
     */
    @Test
    public void deleteEndingInTheBackgroundOrAfterTheListClosed() throws Exception {
        addTile("alpha", "alpha", "alarm", 0);
        addTile("beta", "beta", "alarm", 0);
        final ActivityController<TileListActivity> controller = Robolectric.buildActivity(TileListActivity.class).setup();
        final ListView list = controller.get().findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 2 && list.getChildCount() == 2);

        // The activity is paused, has its state saved and is stopped while the deletion waits, so
        // the deletion ends with the activity in the background.
        deleteRow(list, 0, () -> controller.pause().saveInstanceState(new Bundle()).stop());
        waitFor(() -> list.isEnabled());
        // Back in the foreground, the list shows the result and no delete fragment is left over.
        controller.restart().resume();
        waitFor(() -> list.getCount() == 1);
        assertNull(controller.get().getFragmentManager().findFragmentByTag(TileDeleteFragment.TAG));

        // This time the activity is destroyed before the deletion ends, and the remaining tile
        // must still leave the database.
        deleteRow(list, 0, () -> controller.pause().stop().destroy());
        waitFor(() -> findTile("alpha") == null && findTile("beta") == null);
        // Runs whatever main-thread work the deletion left posted after the activity was
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts deleting the row, and runs the step while the deletion waits for the database. */
    private static void deleteRow(ListView list, int row, Runnable step) {
        // withDatabaseHeld holds the database for the whole block, so the deletion started inside
        // cannot complete until the block returns.
        withDatabaseHeld(() -> {
            list.getChildAt(row).performLongClick();
            // The multi-choice action mode is read from the list's private mChoiceActionMode
            // field, since the test has no other handle on it.
            final ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
            mode.getMenu().performIdentifierAction(R.id.delete_tile, 0);
            // Idling runs the delete action's posted work, so the deletion is under way when the
            // step runs.
            shadowOf(Looper.getMainLooper()).idle();
            step.run();
        });
    }
}
