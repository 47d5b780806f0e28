/*
 * Drives three action config screens as the plugin host would. Each test adds tiles, opens a
 * screen with edit, saves, and checks the returned blurb and bundle; some reopen the screen on
 * that bundle, then fire it and look at tile state or the reply broadcast. Label changes and
 * tile-info replies arrive asynchronously, so tests drain the looper, run the helper service or
 * poll with waitFor before asserting. Tile info answers in two steps: a result code on the ordered
 * fire broadcast, then a completion broadcast carrying variables.
 */
package com.zenrotro.quicktask.receivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.service.quicksettings.TileService;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.services.tiles.TileService2;
import com.zenrotro.quicktask.ui.FireGetTileInfo;
import com.zenrotro.quicktask.ui.FireHideTile;
import com.zenrotro.quicktask.ui.FireLabelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.zenrotro.quicktask.TaskerHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tasker's actions change label, get tile info and hide/show tile, from the config screen through
 * FireReceiver to HelperService.
 */
@RunWith(RobolectricTestRunner.class)
public class FireReceiverTest {

    /**
     * Action of the completion intent handed over in fireOrdered; lastBroadcast finds the
     * tile-info reply by it.
     */
    private static final String COMPLETE = TASKER + "PLUGIN_COMPLETE";

    @Test
    public void changeLabelSetsLabelAndSubtextAndRefreshesTile() throws Exception {
        addTile("alpha", "Alpha", "account", 0);
        addTile("beta", "Beta", "account", 0);
        // The label check after firing expects this service to show beta, the tile picked at
        // spinner position 1, while alpha stays untouched.
        final TileService qs = startListening(TileService2.class);

        // The trailing string is offered to the screen as variables; after item 0 of the variable
        // dialog is clicked, its first line, %battery, is the label.
        FireLabelActivity config = edit(FireLabelActivity.class, R.id.spinnerName, null, "%battery\nBattery\nLevel");
        ((Spinner) config.findViewById(R.id.spinnerName)).setSelection(1);
        // The label takes a variable Tasker offers, from the variable button's list.
        config.findViewById(R.id.imageButtonVar).performClick();
        // Drained so the dialog opened by the click is showing before it is fetched as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ((EditText) config.findViewById(R.id.editTextSubtext)).setText("charging");
        final Intent result = save(config);

        // The blurb joins the chosen tile's name and the label as typed, with the variable not yet
        // replaced.
        assertEquals("beta: %battery", result.getStringExtra(EXTRA_BLURB));
        final Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        // Both extra keys are listed, separated by a space, so the host replaces variables in
        // label and subtext before firing.
        assertEquals(X + "LABEL " + X + "SUBTEXT", bundle.getString(TASKER + "extras.VARIABLE_REPLACE_KEYS"));

        // Opened again, the screen shows the saved tile, label and subtext.
        config = edit(FireLabelActivity.class, R.id.spinnerName, bundle);
        assertEquals(1, ((Spinner) config.findViewById(R.id.spinnerName)).getSelectedItemPosition());
        assertEquals("%battery", ((EditText) config.findViewById(R.id.editTextLabel)).getText().toString());
        assertEquals("charging", ((EditText) config.findViewById(R.id.editTextSubtext)).getText().toString());

        // Tasker replaces the variable before it fires the setting.
        bundle.putString(X + "LABEL", "80%");
        // The new label reaches the shown tile asynchronously, so waitFor polls until it reads
        // 80%; the stored alpha keeps its own label.
        fire(bundle);
        waitFor(() -> "80%".equals(qs.getQsTile().getLabel()));
        assertEquals("charging", qs.getQsTile().getSubtitle());
        assertEquals("Alpha", findTile("alpha").getLabel());
    }

    @Test
    public void changeLabelRefusesEmptyLabel() throws Exception {
        addTile("alpha", "Alpha", "account", 0);
        final FireLabelActivity config = edit(FireLabelActivity.class, R.id.spinnerName, null);

        // A null result means save was refused: the screen stays open and a toast gives the
        // reason.
        assertNull(save(config));
        assertFalse(config.isFinishing());
        assertEquals(config.getString(R.string.label_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getTileInfoRepliesThroughCompletionIntent() throws Exception {
        addTile("alpha", "Alpha", "account", 1);
        final Intent result = save(edit(FireGetTileInfo.class, R.id.spinnerName, null));

        assertEquals("alpha", result.getStringExtra(EXTRA_BLURB));
        // 30000 ms is how long the host is asked to wait for the completion intent.
        assertEquals(30000, result.getIntExtra(TASKER + "extras.REQUESTED_TIMEOUT", 0));
        final String[] variables = result.getStringArrayExtra(RELEVANT_VARIABLES);
        // Three variables in the order state, label, image, each a name line followed by more
        // text.
        assertEquals(3, variables.length);
        assertTrue(variables[0].startsWith("%qtstate\n") && variables[1].startsWith("%qtlabel\n")
                && variables[2].startsWith("%qtimage\n"));

        // Tasker waits for the reply: pending (3), then the completion intent with the variables.
        final Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        // 3 is the pending code: the action is not yet done and the reply will come as the
        // completion intent.
        assertEquals(3, fireOrdered(bundle));
        // The helper service produces the reply, so it is run before the completion broadcast is
        // looked up.
        runHelperService();
        Intent done = lastBroadcast(COMPLETE);
        assertEquals(Activity.RESULT_OK, done.getIntExtra(TASKER + "extras.RESULT_CODE", 0));
        final Bundle out = done.getBundleExtra(VARIABLES);
        // Alpha was added with 1 and reports Disabled; the image variable is the stored image
        // name.
        assertEquals("Disabled", out.getString("%qtstate"));
        assertEquals("Alpha", out.getString("%qtlabel"));
        assertEquals("account", out.getString("%qtimage"));

        // A tile name that is not stored gives result code 2 and a reply without variables.
        bundle.putString(X + "TILE", "gone");
        assertEquals(3, fireOrdered(bundle));
        runHelperService();
        done = lastBroadcast(COMPLETE);
        assertEquals(2, done.getIntExtra(TASKER + "extras.RESULT_CODE", 0));
        assertFalse(done.hasExtra(VARIABLES));
    }

    /** Saving before the tile loader has delivered is refused, as with no tiles at all. */
    @Test
    public void getTileInfoRefusesSaveBeforeTheTilesLoad() throws Exception {
        addTile("alpha", "Alpha", "account", 1);
        // The database is held for the whole block, so the tile loader cannot deliver and the
        // spinner is still empty when save is tried.
        withDatabaseHeld(() -> {
            final FireGetTileInfo config = Robolectric.buildActivity(FireGetTileInfo.class,
                    new Intent(LOCALE + "action.EDIT_SETTING")).setup().get();
            assertNull(save(config));
            assertFalse(config.isFinishing());
            assertEquals(config.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        });
    }

    /** A config screen under a theme without an action bar still builds its menu and saves. */
    @Test
    public void configScreenWithoutActionBarBuildsItsMenu() throws Exception {
        addTile("alpha", "Alpha", "account", 0);
        final ActivityController<FireHideTile> controller = Robolectric.buildActivity(FireHideTile.class,
                new Intent(LOCALE + "action.EDIT_SETTING"));
        // Set before setup so the activity is created under a theme without an action bar.
        controller.get().setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        // Tasker starts the screen for a result, so its icon is looked up for the action bar.
        shadowOf(app().getPackageManager()).setApplicationIcon("net.dinglisch.android.taskerm", new ColorDrawable());
        shadowOf(controller.get()).setCallingPackage("net.dinglisch.android.taskerm");
        final FireHideTile config = controller.setup().get();
        assertNull(config.getActionBar());
        final Menu menu = new RoboMenu(config);
        // Called on a fake menu because no action bar exists to build one.
        assertTrue(config.onCreateOptionsMenu(menu));
        // Waits for the loader to fill the spinner, since saving with no tiles is refused.
        waitFor(() -> ((Spinner) config.findViewById(R.id.spinnerName)).getCount() > 0);
        // The hide switch was left off, so the blurb reads Show.
        assertEquals("Show alpha", save(config).getStringExtra(EXTRA_BLURB));
    }

    @Test
    public void hideTileIsDroppedFromN() throws Exception {
        addTile("alpha", "Alpha", "account", 0);
        final FireHideTile config = edit(FireHideTile.class, R.id.spinnerName, null);
        ((Switch) config.findViewById(R.id.switchHide)).setChecked(true);
        final Intent result = save(config);

        assertEquals("Hide alpha", result.getStringExtra(EXTRA_BLURB));
        final Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        assertTrue(bundle.getBoolean(X + "HIDE"));

        // Firing a hide request leaves the tile visible and sends no broadcast with the tile's
        // name as action.
        fire(bundle);
        assertTrue(findTile("alpha").isVisible());
        assertNull(lastBroadcast("alpha"));
    }

    /** Fires the setting as an ordered broadcast with a completion intent, as Tasker does. */
    private static int fireOrdered(Bundle bundle) {
        // -100 stays if the final receiver never runs, so the test can tell that case from any
        // code the plugin sets.
        final int[] code = {-100};
        // The completion intent travels as an intent URI string with the host's package set; the
        // reply later turns up as a broadcast with action COMPLETE.
        final Intent fire = fireIntent(bundle).putExtra(TASKER + "extras.COMPLETION_INTENT",
                new Intent(COMPLETE).setPackage("net.dinglisch.android.taskerm").toUri(Intent.URI_INTENT_SCHEME));
        app().sendOrderedBroadcast(fire, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This final receiver runs after the plugin's receiver, so getResultCode reads
                // what the plugin left.
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        // Drained so both receivers have run before the code is read.
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }
}
