package com.zenrotro.quicktask;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.service.quicksettings.TileService;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.quicktask.core.QuickTask;
import com.zenrotro.quicktask.core.TileDatabase;
import com.zenrotro.quicktask.services.HelperService;
import com.zenrotro.quicktask.services.tiles.QuickTileService;
import com.zenrotro.quicktask.services.tiles.QuickTileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.tile.Tile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Tasker and the system for the plug-in tests: stores tiles, opens and saves config screens,
 * fires settings and runs the HelperService work they start.
 */
public final class TaskerHost {

    public static final String LOCALE = "com.twofortyfouram.locale.intent.";
    public static final String TASKER = "net.dinglisch.android.tasker.";
    /** Prefix of the app's own bundle keys. */
    public static final String X = "com.zenrotro.quicktask.extra.";
    public static final String EXTRA_BUNDLE = LOCALE + "extra.BUNDLE";
    public static final String EXTRA_BLURB = LOCALE + "extra.BLURB";
    public static final String VARIABLES = TASKER + "extras.VARIABLES";
    public static final String RELEVANT_VARIABLES = TASKER + "RELEVANT_VARIABLES";
    /** Condition variables, on-fire variable replacement, relevant variables, synchronous settings. */
    public static final int CAPABILITIES = 4 | 8 | 16 | 32;

    private TaskerHost() {
    }

    public static QuickTask app() {
        return (QuickTask) RuntimeEnvironment.getApplication();
    }

    /** Stores a tile on a free service slot; the image is a bundled icon's name or an image Uri. */
    public static Tile2 addTile(String name, String label, String image, int state) {
        return addTile(name, label, "", image, 0, state, false, false);
    }

    /**
     * Stores a tile on the given service slot, or on a free one for 0, and enables its service the
     * way the editor does.
     */
    public static Tile2 addTile(String name, String label, String subtext, String image, int service, int state,
                                boolean secure, boolean collapse) {
        final TileDatabase db = app().getTileDatabase();
        final SQLiteDatabase database = db.getWritableDatabase();
        try {
            final Tile2 tile = new Tile2();
            tile.setName(name);
            tile.setLabel(label);
            tile.setSubtext(subtext);
            tile.setImage(app(), image);
            tile.setState(state);
            tile.setSecure(secure);
            tile.setCollapse(collapse);
            tile.setVisible(true);
            if (service > 0) {
                tile.setService(service);
            } else {
                db.assignService(database, tile);
            }
            assertEquals(TileDatabase.ResultCode.SUCCESS, db.insertTile(app(), database, tile));
            QuickTileUtils.bindTile(app(), tile.getService());
            return tile;
        } finally {
            db.releaseDatabase(database);
        }
    }

    /** Runs the step while this thread holds the tile database, so background work waits for it. */
    public static void withDatabaseHeld(Runnable step) {
        final TileDatabase db = app().getTileDatabase();
        final SQLiteDatabase held = db.getWritableDatabase();
        try {
            step.run();
        } finally {
            db.releaseDatabase(held);
        }
    }

    public static int enabledState(int service) {
        return app().getPackageManager().getComponentEnabledSetting(
                new ComponentName(app(), "com.zenrotro.quicktask.services.tiles.TileService" + service));
    }

    /** Creates the tile service, starts listening as the system does and waits for its tile to load. */
    public static TileService startListening(Class<? extends TileService> type) throws InterruptedException {
        final TileService service = Robolectric.buildService(type).create().get();
        service.onStartListening();
        waitFor(() -> service.getQsTile().getLabel() != null);
        return service;
    }

    public static Tile2 findTile(String name) {
        final TileDatabase db = app().getTileDatabase();
        final SQLiteDatabase database = db.getReadableDatabase();
        try {
            return db.findTileByName(app(), database, name);
        } finally {
            db.releaseDatabase(database);
        }
    }

    /**
     * Opens a config screen as Tasker does, with a saved bundle or null and the variables Tasker
     * offers, and waits until the tile loader has filled the view with the id tiles.
     */
    public static <T extends Activity> T edit(Class<T> type, int tiles, Bundle saved, String... variables)
            throws InterruptedException {
        final String action = type.getSimpleName().startsWith("Query") ? "EDIT_CONDITION" : "EDIT_SETTING";
        final Intent intent = new Intent(LOCALE + "action." + action).setClass(app(), type)
                .putExtra(TASKER + "extras.HOST_CAPABILITIES", CAPABILITIES)
                .putExtra(RELEVANT_VARIABLES, variables);
        if (saved != null) {
            intent.putExtra(EXTRA_BUNDLE, saved);
        }
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        final AdapterView<?> view = activity.findViewById(tiles);
        waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
        return activity;
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Picks the save menu item and returns the result Tasker receives, or null when none. */
    public static Intent save(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        return activity.isFinishing() && shadowOf(activity).getResultCode() == Activity.RESULT_OK
                ? shadowOf(activity).getResultIntent() : null;
    }

    /** Tasker's fire intent for a saved setting, addressed to the app's FireReceiver. */
    public static Intent fireIntent(Bundle bundle) {
        return new Intent(LOCALE + "action.FIRE_SETTING")
                .setClassName(app(), "com.zenrotro.quicktask.receivers.FireReceiver")
                .putExtra(EXTRA_BUNDLE, bundle);
    }

    /** Fires the setting and runs the HelperService work FireReceiver started. */
    public static void fire(Bundle bundle) {
        app().sendBroadcast(fireIntent(bundle));
        shadowOf(Looper.getMainLooper()).idle();
        runHelperService();
    }

    /** Runs the service a receiver started on HelperService's worker thread and waits for it. */
    public static void runHelperService() {
        final Intent started = shadowOf(app()).getNextStartedService();
        assertTrue("HelperService started", started != null
                && HelperService.class.getName().equals(started.getComponent().getClassName()));
        final HelperService service = Robolectric.buildService(HelperService.class, started)
                .create().startCommand(0, 1).get();
        final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the tile services asked to refresh, by class name. */
    public static List<String> recordRefreshes() {
        final List<String> refreshed = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed.add(intent.getComponent().getClassName());
            }
        }, new IntentFilter(QuickTileService.ACTION_REFRESH));
        return refreshed;
    }

    public static String service(Tile2 tile) {
        return "com.zenrotro.quicktask.services.tiles.TileService" + tile.getService();
    }

    /** The last broadcast the app sent with the given action, or null. */
    public static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                last = sent;
            }
        }
        return last;
    }
}
