/*
 * Tests the tile condition plugin end to end. The config screen saves which tiles and which event
 * to match; the query receiver answers a condition query with a result code and, on a match,
 * variables naming the tile, its status and the event. Queries go out as ordered broadcasts
 * carrying the saved bundle and, optionally, pass-through data shaped like a tile event; the final
 * receiver copies out the code and result extras. 16 and 17 are the satisfied and unsatisfied
 * codes. An older tile's long-click broadcast is turned into a REQUEST_QUERY whose pass-through
 * data feeds the same query.
 */
package com.zenrotro.quicktask.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.ui.QueryTileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tile.extras.QueryTile;

import java.util.ArrayList;
import java.util.Arrays;

import static com.zenrotro.quicktask.TaskerHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tasker's "tile tapped" condition: QueryTileActivity saves tiles and event, QueryReceiver answers
 * the requery of a tile event; TileReceiver turns an older tile's click into that requery.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryReceiverTest {

    /**
     * Key under which a tile event's data rides from REQUEST_QUERY into the condition query.
     */
    private static final String PASS_THROUGH = TASKER + "extras.PASS_THROUGH_DATA";

    @Test
    public void tileTappedMatchesSavedTilesAndEvent() throws Exception {
        addTile("alpha", "Alpha", "account", 0);
        addTile("beta", "Beta", "account", 0);
        addTile("gamma", "Gamma", "account", 0);

        QueryTileActivity config = edit(QueryTileActivity.class, R.id.listView, null);
        ListView list = config.findViewById(R.id.listView);
        // Rows 0 and 2 pick alpha and gamma, as the blurb Alpha,Gamma and the saved TILES list
        // confirm.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        ((Spinner) config.findViewById(R.id.spinnerEvent)).setSelection(3);
        final Intent result = save(config);

        assertEquals("Alpha,Gamma", result.getStringExtra(EXTRA_BLURB));
        final Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        assertEquals(Arrays.asList("alpha", "gamma"), bundle.getStringArrayList(X + "TILES"));
        // Spinner position 3 is saved as event value 2; the queries below show that value matches
        // only a long press.
        assertEquals(2, bundle.getInt(X + "EVENTS"));
        assertEquals(3, result.getStringArrayExtra(RELEVANT_VARIABLES).length);

        // Opened again on the saved condition, the screen shows what was chosen.
        config = edit(QueryTileActivity.class, R.id.listView, bundle);
        list = config.findViewById(R.id.listView);
        // The reopened list restores exactly rows 0 and 2 as checked.
        assertEquals("{0=true, 2=true}", list.getCheckedItemPositions().toString());
        assertEquals(3, ((Spinner) config.findViewById(R.id.spinnerEvent)).getSelectedItemPosition());

        // A long press on gamma, as HelperService reports it.
        Bundle out = new Bundle();
        // Click and double tap both false describe a long press, which matches the saved event for
        // a selected tile.
        assertEquals(16, query(bundle, requery("gamma", false, false), out));
        final Bundle variables = out.getBundle(VARIABLES);
        assertEquals("gamma", variables.getString("%qtname"));
        assertEquals("Enabled", variables.getString("%qtstatus"));
        assertEquals("long click", variables.getString("%qtevent"));

        out = new Bundle();
        // A plain tap or a double tap on gamma fails, and so does any event on beta, which was not
        // selected; failure brings back no variables.
        assertEquals(17, query(bundle, requery("gamma", true, false), out));
        assertNull(out.getBundle(VARIABLES));
        assertEquals(17, query(bundle, requery("gamma", false, true), out));
        assertEquals(17, query(bundle, requery("beta", false, false), out));
    }

    @Test
    public void eventFilterSeparatesClickDoubleTapAndAny() {
        final Bundle out = new Bundle();
        // Event value 1 matches only a click, 3 only a double tap, and 0 any event, reporting
        // which one happened.
        assertEquals(16, query(events(1), requery("alpha", true, false), out));
        assertEquals(17, query(events(1), requery("alpha", false, true), out));
        assertEquals(16, query(events(3), requery("alpha", false, true), out));
        assertEquals(17, query(events(3), requery("alpha", true, false), out));
        assertEquals(16, query(events(0), requery("alpha", false, true), out));
        assertEquals("double tap", out.getBundle(VARIABLES).getString("%qtevent"));
        // Without pass-through data there is no event to match, so even event 0 is unsatisfied.
        assertEquals(17, query(events(0), null, out));
    }

    @Test
    public void olderTileLongClickBecomesRequery() {
        // The long-click broadcast carries tile name, click flag and status; its receiver answers
        // with a REQUEST_QUERY aimed at the condition screen.
        app().sendBroadcast(new Intent("com.zenrotro.quicktask.action.LONG_CLICK").setPackage(app().getPackageName())
                .putExtra(X + "TILE", "alpha").putExtra(X + "CLICK", false).putExtra(X + "STATUS", 1));
        shadowOf(Looper.getMainLooper()).idle();

        final Intent requery = lastBroadcast(LOCALE + "action.REQUEST_QUERY");
        assertEquals(QueryTileActivity.class.getName(), requery.getStringExtra(LOCALE + "extra.ACTIVITY"));
        final Bundle out = new Bundle();
        assertEquals(16, query(events(2), requery.getBundleExtra(PASS_THROUGH), out));
        final Bundle variables = out.getBundle(VARIABLES);
        assertEquals("alpha", variables.getString("%qtname"));
        // Status 1 from the broadcast reports as Disabled, while the 0 that requery puts in
        // reports as Enabled.
        assertEquals("Disabled", variables.getString("%qtstatus"));
        assertEquals("long click", variables.getString("%qtevent"));
    }

    /** A saved condition on tile alpha for the given event. */
    private static Bundle events(int events) {
        // The tile list is wrapped in a new ArrayList because createBundle takes that type.
        return QueryTile.createBundle(app(), new ArrayList<>(Arrays.asList("alpha")), events);
    }

    /** The pass-through data a tile event puts on its REQUEST_QUERY. */
    private static Bundle requery(String tile, boolean click, boolean doubleTap) {
        final Bundle data = new Bundle();
        data.putString(X + "TILE", tile);
        data.putBoolean(X + "CLICK", click);
        data.putBoolean(X + "DOUBLE_TAP", doubleTap);
        data.putInt(X + "STATUS", 0);
        return data;
    }

    /** Sends Tasker's QUERY_CONDITION as an ordered broadcast; returns the final result code. */
    private static int query(Bundle condition, Bundle passThrough, final Bundle resultExtras) {
        final int[] code = {-100};
        // Cleared first because callers reuse one bundle, so a failing query cannot show the
        // previous query's variables.
        resultExtras.clear();
        final Intent intent = new Intent(LOCALE + "action.QUERY_CONDITION")
                .setClassName(app(), QueryReceiver.class.getName())
                .putExtra(EXTRA_BUNDLE, condition)
                .putExtra(TASKER + "extras.HOST_CAPABILITIES", CAPABILITIES);
        if (passThrough != null) {
            intent.putExtra(PASS_THROUGH, passThrough);
        }
        app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
                resultExtras.putAll(getResultExtras(true));
            }
        }, null, 18, null, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }
}
