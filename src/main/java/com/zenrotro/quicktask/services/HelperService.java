/*
 * Runs tile work on the IntentService worker thread. Callers build intents with the static create
 * methods or startLongPress and start them through PluginReceiver.startServiceCompat, and
 * onHandleIntent routes each action to a private handler. The handlers open the app's
 * TileDatabase, read or update tiles, and release it in a finally block. After a change, devices
 * before Android N get a TileBroadcastBuilder broadcast whose click and long-click intents are
 * picked up by TileReceiver, while N and later ask QuickTileUtils to refresh the tile's service. A
 * ForegroundHelper is started in onCreate and stopped in onDestroy.
 */
package com.zenrotro.quicktask.services;

import storage.StorageAccess;

import storage.DocumentLoader;

import storage.FileResult;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.core.QuickTask;
import com.zenrotro.quicktask.core.TileDatabase;
import com.zenrotro.quicktask.services.tiles.QuickTileService;
import com.zenrotro.quicktask.services.tiles.QuickTileUtils;

import app.tile.Tile2;
import app.tile.TileBroadcastBuilder;

import plugin.PluginIntents;

import permissions.PermissionHelper;

import plugin.PluginReceiver;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class HelperService extends IntentService {

    /**
     * Created in the constructor from the icon and string resources given there; start() in
     * onCreate and stop() in onDestroy bracket the service's work.
     */
    private ForegroundHelper foregroundManager;

    public HelperService() {
        // IntentService uses this name for its worker thread.
        super("HelperService");
        ForegroundHelper.NotificationConfig config = new ForegroundHelper.NotificationConfig(R.drawable.ic_settings, R.string.app_name, R.string.running, 2);
        foregroundManager = new ForegroundHelper(this, config);
    }

    /**
     * These action strings pick the handler in onHandleIntent and are set only by the static
     * builders in this class.
     */
    private static final String ACTION_LOAD = "com.zenrotro.quicktask.services.action.LOAD";
    private static final String ACTION_VISIBILITY = "com.zenrotro.quicktask.services.action.VISIBILITY";
    private static final String ACTION_LABEL = "com.zenrotro.quicktask.services.action.LABEL";
    private static final String ACTION_GET_INFO = "com.zenrotro.quicktask.services.action.GET_INFO";
    private static final String ACTION_IMAGE = "com.zenrotro.quicktask.services.action.IMAGE";
    private static final String ACTION_LONG_PRESS = "com.zenrotro.quicktask.services.action.LONG_PRESS";

    /**
     * These extra keys are private, so intents have to be built through the static methods for
     * onHandleIntent to find their data.
     */
    private static final String EXTRA_TILE = "com.zenrotro.quicktask.services.extra.TILE";
    private static final String EXTRA_TILE_LABEL = "com.zenrotro.quicktask.services.extra.TILE_LABEL";
    private static final String EXTRA_TILE_SUBTEXT = "com.zenrotro.quicktask.services.extra.TILE_SUBTEXT";
    private static final String EXTRA_TILE_VISIBLE = "com.zenrotro.quicktask.services.extra.TILE_VISIBLE";
    private static final String EXTRA_TILE_IMAGE = "com.zenrotro.quicktask.services.extra.TILE_IMAGE";
    private static final String EXTRA_TILE_STATE = "com.zenrotro.quicktask.services.extra.TILE_STATE";
    private static final String EXTRA_CMP = "com.zenrotro.quicktask.services.extra.CMP";
    private static final String EXTRA_FEEDBACK = "com.zenrotro.quicktask.services.extra.FEEDBACK";

    /**
     * Starts this service to forward a long press on the given tile service.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void startLongPress(Activity context, ComponentName component) {
        // The component's class name is later mapped to a tile through
        // QuickTileService.getServiceNumber in sendRequery.
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_LONG_PRESS);
        intent.putExtra(EXTRA_CMP, component);
        PluginReceiver.startServiceCompat(context, intent);
    }

    /**
     * image may be a drawable name or a URI string, and updateTileImage decides which. state is
     * passed through unchanged, so FireReceiver's default of -1 reaches the service.
     */
    public static Intent createImageIntent(Context context, String name, String image, int state) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_IMAGE);
        intent.putExtra(EXTRA_TILE, name);
        intent.putExtra(EXTRA_TILE_IMAGE, image);
        intent.putExtra(EXTRA_TILE_STATE, state);
        return intent;
    }

    /**
     * Carries no extras; ACTION_LOAD makes the service publish the stored tiles again.
     */
    public static Intent createLoadIntent(Context context) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_LOAD);
        return intent;
    }

    /**
     * A null subtext is left out, so updateTileLabel keeps the tile's existing subtext.
     */
    public static Intent createLabelIntent(Context context, String name, String label, String subtext) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_LABEL);
        intent.putExtra(EXTRA_TILE, name);
        intent.putExtra(EXTRA_TILE_LABEL, label);
        if (subtext != null)
            intent.putExtra(EXTRA_TILE_SUBTEXT, subtext);
        return intent;
    }

    /**
     * setTileVisible ignores this request on Android N and later.
     */
    public static Intent createVisibilityIntent(Context context, String name, boolean visible) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_VISIBILITY);
        intent.putExtra(EXTRA_TILE, name);
        intent.putExtra(EXTRA_TILE_VISIBLE, visible);
        return intent;
    }

    /**
     * result is the original plugin broadcast. replyTileInfo passes it to
     * PluginIntents.Setting.sendResult, and a null result makes the request do nothing.
     */
    public static Intent createInfoIntent(Context context, String name, Intent result) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_GET_INFO);
        intent.putExtra(EXTRA_TILE, name);
        intent.putExtra(EXTRA_FEEDBACK, result);
        return intent;
    }

    /**
     * Looks the tile up by name and answers the host with RESULT_OK and %qtstate, %qtlabel and
     * %qtimage. If the database cannot be opened or the tile is missing, it answers with code 2
     * and no variables.
     */
    private void replyTileInfo(String tileName, Intent result) {
        if (result == null)
            return;
        TileDatabase db = QuickTask.fromContext(getApplicationContext()).getTileDatabase();
        SQLiteDatabase database;
        try {
            database = db.getWritableDatabase();
        } catch (Exception e) {
            PluginIntents.Setting.sendResult(this, result, 2, null);
            return;
        }
        try {
            Tile2 tile = db.findTileByName(this, database, tileName);
            if (tile == null) {
                PluginIntents.Setting.sendResult(this, result, 2, null);
                return;
            }
            Bundle out = new Bundle();
            // State 1 maps to disabled, 0 to enabled and 2 to unavailable; any other state leaves
            // %qtstate unset.
            switch (tile.getState()) {
                case 1:
                    out.putString("%qtstate", getString(R.string.state_disabled));
                    break;
                case 0:
                    out.putString("%qtstate", getString(R.string.state_enabled));
                    break;
                case 2:
                    out.putString("%qtstate", getString(R.string.state_unavailable));
                    break;
            }
            out.putString("%qtlabel", tile.getLabel());
            out.putString("%qtimage", tile.getImage());
            PluginIntents.Setting.sendResult(this, result, Activity.RESULT_OK, out);
        } finally {
            // Runs on every exit from the try, including the early not-found reply.
            db.releaseDatabase(database);
        }
    }

    /**
     * Stores a new image and state for the named tile and publishes it; an empty name or image
     * ends the call.
     */
    private void updateTileImage(String tileName, String image, int state) {
        if (TextUtils.isEmpty(tileName) || TextUtils.isEmpty(image)) {
            return;
        }
        // getIdentifier returns 0 when this package has no drawable of that name. A name with a
        // matching drawable gets a non-zero id and is stored as given.
        final int id = getResources().getIdentifier(image, "drawable", getPackageName());
        if (id == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { //test if the image exists, if not ignore the request
            return;
        }
        if (id == 0) {
            // With id 0 on N or later, the image is read as a URI, and the request is dropped
            // unless the storage permission is held.
            if (!PermissionHelper.hasPermission(this, PermissionHelper.getPermission(), R.string.tap_here)) {
                return;
            }
            //load the file
            Uri uri;
            try {
                uri = Uri.parse(image);
            } catch (Exception e) {
                return;
            }
            StorageAccess storageAccess = new StorageAccess(this);
            String path = storageAccess.resolvePath(this, uri);
            FileResult result = DocumentLoader.load(this, uri, path);
            if (result == null || !result.isSuccess()) {
                return;
            }
            // The value stored is the URI the loader returned, not the one the caller passed.
            image = result.getUri().toString();
        }
        TileDatabase db = QuickTask.fromContext(getApplicationContext()).getTileDatabase();
        SQLiteDatabase database;
        try {
            database = db.getWritableDatabase();
        } catch (Exception e) {
            return;
        }
        // Declared outside the try so the updated tile can still be published after the database
        // is released.
        Tile2 tile;
        try {
            tile = db.findTileByName(this, database, tileName);
            if (tile == null) {
                return;
            }
            tile.setImage(this, image);
            // state is stored as given, including -1 when FireReceiver had none.
            tile.setState(state);
            db.updateTile(this, database, tile);
        } finally {
            db.releaseDatabase(database);
        }
        // Before N the tile is published again by broadcast. Its click intents are limited to this
        // package and carry the TILE, CLICK, STATUS and COLLAPSE extras that TileReceiver reads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Intent click = new Intent("com.zenrotro.quicktask.action.CLICK");
            click.setPackage(getPackageName());
            click.putExtra("com.zenrotro.quicktask.extra.TILE", tile.getName());
            click.putExtra("com.zenrotro.quicktask.extra.CLICK", true);
            click.putExtra("com.zenrotro.quicktask.extra.STATUS", tile.getState());
            click.putExtra("com.zenrotro.quicktask.extra.COLLAPSE", tile.isCollapse());
            Intent longClick = new Intent("com.zenrotro.quicktask.action.LONG_CLICK");
            longClick.setPackage(getPackageName());
            longClick.putExtra("com.zenrotro.quicktask.extra.TILE", tile.getName());
            longClick.putExtra("com.zenrotro.quicktask.extra.CLICK", false);
            longClick.putExtra("com.zenrotro.quicktask.extra.STATUS", tile.getState());
            longClick.putExtra("com.zenrotro.quicktask.extra.COLLAPSE", tile.isCollapse());
            sendBroadcast(new TileBroadcastBuilder(this, tile.getName())
                .setLabel(tile.getLabel())
                .setClickIntent(click)
                .setLongClickIntent(longClick)
                .setIcon(tile.getImageResource())
                .setVisible(tile.isVisible())
                .build());
        } else {
            // From N on, QuickTileUtils is asked to refresh the tile's service instead of sending
            // a broadcast.
            QuickTileUtils.requestListeningState(this, tile.getService());
        }
    }

    /**
     * Needs both a tile name and a label, and overwrites the subtext only when one is given. After
     * the update it publishes the tile with the same before-N broadcast and N-or-later refresh
     * split as updateTileImage.
     */
    private void updateTileLabel(String tileName, String label, String subtext) {
        if (tileName == null || label == null) {
            return;
        }
        TileDatabase db = QuickTask.fromContext(getApplicationContext()).getTileDatabase();
        SQLiteDatabase database;
        try {
            database = db.getWritableDatabase();
        } catch (Exception e) {
            return;
        }
        Tile2 tile;
        try {
            tile = db.findTileByName(this, database, tileName);
            if (tile == null) {
                return;
            }
            tile.setLabel(label);
            if (subtext != null) {
                tile.setSubtext(subtext);
            }
            db.updateTile(this, database, tile);
        } finally {
            db.releaseDatabase(database);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Intent click = new Intent("com.zenrotro.quicktask.action.CLICK");
            click.setPackage(getPackageName());
            click.putExtra("com.zenrotro.quicktask.extra.TILE", tile.getName());
            click.putExtra("com.zenrotro.quicktask.extra.CLICK", true);
            click.putExtra("com.zenrotro.quicktask.extra.STATUS", tile.getState());
            click.putExtra("com.zenrotro.quicktask.extra.COLLAPSE", tile.isCollapse());
            Intent longClick = new Intent("com.zenrotro.quicktask.action.LONG_CLICK");
            longClick.setPackage(getPackageName());
            longClick.putExtra("com.zenrotro.quicktask.extra.TILE", tile.getName());
            longClick.putExtra("com.zenrotro.quicktask.extra.CLICK", false);
            longClick.putExtra("com.zenrotro.quicktask.extra.STATUS", tile.getState());
            longClick.putExtra("com.zenrotro.quicktask.extra.COLLAPSE", tile.isCollapse());
            sendBroadcast(new TileBroadcastBuilder(this, tile.getName())
                .setLabel(tile.getLabel())
                .setClickIntent(click)
                .setLongClickIntent(longClick)
                .setIcon(tile.getImageResource())
                .setVisible(tile.isVisible())
                .build());
        } else {
            QuickTileUtils.requestListeningState(this, tile.getService());
        }
    }

    /**
     * Reads the tiles from loadTiles and publishes each one again; if the database cannot be
     * opened, the reload ends without any output.
     */
    private void reloadTiles() {
        TileDatabase db = QuickTask.fromContext(getApplicationContext()).getTileDatabase();
        SQLiteDatabase database;
        try {
            database = db.getReadableDatabase();
        } catch (Exception e) {
            return;
        }
        try {
            // Before N, hidden tiles are skipped and the rest are broadcast as visible. From N
            // on, tiles with a custom image are refreshed only when permission has been granted.
            for (Tile2 tile : db.loadTiles(this, database, false)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    if (!tile.isVisible()) {
                        continue;
                    }
                    Intent click = new Intent("com.zenrotro.quicktask.action.CLICK");
                    click.setPackage(getPackageName());
                    click.putExtra("com.zenrotro.quicktask.extra.TILE", tile.getName());
                    click.putExtra("com.zenrotro.quicktask.extra.CLICK", true);
                    click.putExtra("com.zenrotro.quicktask.extra.STATUS", tile.getState());
                    click.putExtra("com.zenrotro.quicktask.extra.COLLAPSE", tile.isCollapse());
                    Intent longClick = new Intent("com.zenrotro.quicktask.action.LONG_CLICK");
                    longClick.setPackage(getPackageName());
                    longClick.putExtra("com.zenrotro.quicktask.extra.TILE", tile.getName());
                    longClick.putExtra("com.zenrotro.quicktask.extra.CLICK", false);
                    longClick.putExtra("com.zenrotro.quicktask.extra.STATUS", tile.getState());
                    longClick.putExtra("com.zenrotro.quicktask.extra.COLLAPSE", tile.isCollapse());
                    // Visible is always true here because hidden tiles were skipped above.
                    sendBroadcast(new TileBroadcastBuilder(this, tile.getName())
                        .setLabel(tile.getLabel())
                        .setClickIntent(click)
                        .setLongClickIntent(longClick)
                        .setIcon(tile.getImageResource())
                        .setVisible(true)
                        .build());
                } else {
                    if (tile.hasCustomImage()) {
                        if (PermissionHelper.hasPermission(this, PermissionHelper.getPermission(), R.string.tap_here)) {
                            QuickTileUtils.requestListeningState(this, tile.getService());
                        }
                    } else {
                        QuickTileUtils.requestListeningState(this, tile.getService());
                    }
                }
            }
        } finally {
            db.releaseDatabase(database);
        }
    }

    /**
     * Handles a long press on a tile service. It finds the tile through the service number taken
     * from the component's class name, closes system dialogs if the tile asks for it, and sends
     * QuickTileService's requery intent. The pass-through data marks a long click (click false,
     * double tap false), which QueryReceiver matches with events 2, 0 or -1.
     */
    private void sendRequery(ComponentName component) {
        TileDatabase db = QuickTask.fromContext(getApplicationContext()).getTileDatabase();
        SQLiteDatabase database;
        try {
            database = db.getReadableDatabase();
        } catch (Exception e) {
            return;
        }
        try {
            // Any exception from the lookup or the broadcasts is swallowed below, and the database
            // is still released.
            Tile2 tile = db.findTileByService(this, database, QuickTileService.getServiceNumber(component.getClassName()));
            if (tile.isCollapse()) {
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
            Bundle bundle = new Bundle();
            bundle.putString("com.zenrotro.quicktask.extra.TILE", tile.getName());
            bundle.putBoolean("com.zenrotro.quicktask.extra.CLICK", false);
            bundle.putBoolean("com.zenrotro.quicktask.extra.DOUBLE_TAP", false);
            // The tile's stored state goes along as STATUS, which QueryReceiver turns into
            // %qtstatus.
            bundle.putInt("com.zenrotro.quicktask.extra.STATUS", tile.getState());

            Intent query = QuickTileService.getNewRequeryIntent();
            PluginIntents.Event.addPassThroughData(query, bundle);
            sendBroadcast(query);
        } catch (Exception e) {
            //do nothing
        } finally {
            db.releaseDatabase(database);
        }
    }

    /**
     * Visibility is only used by broadcast tiles before N, so from N on the call returns before
     * touching the database. Otherwise it stores 1 or 0 and broadcasts the tile again with the new
     * flag.
     */
    private void setTileVisible(String tileName, boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //silently ignore
            return;
        }
        if (tileName == null) {
            return;
        }
        TileDatabase db = QuickTask.fromContext(getApplicationContext()).getTileDatabase();
        SQLiteDatabase database;
        try {
            database = db.getWritableDatabase();
        } catch (Exception e) {
            return;
        }
        Tile2 tile;
        try {
            tile = db.findTileByName(this, database, tileName);
            if (tile == null) {
                return;
            }
            tile.setVisible(visible ? 1 : 0);
            db.updateTile(this, database, tile);
        } finally {
            db.releaseDatabase(database);
        }
        // There is no SDK branch here because the N check at the top has already returned on newer
        // devices.
        Intent click = new Intent("com.zenrotro.quicktask.action.CLICK");
        click.setPackage(getPackageName());
        click.putExtra("com.zenrotro.quicktask.extra.TILE", tile.getName());
        click.putExtra("com.zenrotro.quicktask.extra.CLICK", true);
        click.putExtra("com.zenrotro.quicktask.extra.STATUS", tile.getState());
        click.putExtra("com.zenrotro.quicktask.extra.COLLAPSE", tile.isCollapse());
        Intent longClick = new Intent("com.zenrotro.quicktask.action.LONG_CLICK");
        longClick.setPackage(getPackageName());
        longClick.putExtra("com.zenrotro.quicktask.extra.TILE", tile.getName());
        longClick.putExtra("com.zenrotro.quicktask.extra.CLICK", false);
        longClick.putExtra("com.zenrotro.quicktask.extra.STATUS", tile.getState());
        longClick.putExtra("com.zenrotro.quicktask.extra.COLLAPSE", tile.isCollapse());
        sendBroadcast(new TileBroadcastBuilder(this, tile.getName())
                .setLabel(tile.getLabel())
                .setClickIntent(click)
                .setLongClickIntent(longClick)
                .setIcon(tile.getImageResource())
                .setVisible(visible)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService stops itself once its queue is empty, so the helper is started on each
        // creation and stopped in onDestroy.
        foregroundManager.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        foregroundManager.stop();
    }

    /**
     * Called once for each queued intent on the worker thread, so handlers run one at a time. A
     * null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                reloadTiles();
            } else if (ACTION_VISIBILITY.equals(action)) {
                // A missing visibility extra defaults to false, which hides the tile.
                setTileVisible(intent.getStringExtra(EXTRA_TILE), intent.getBooleanExtra(EXTRA_TILE_VISIBLE, false));
            } else if (ACTION_LABEL.equals(action)) {
                updateTileLabel(intent.getStringExtra(EXTRA_TILE), intent.getStringExtra(EXTRA_TILE_LABEL), intent.getStringExtra(EXTRA_TILE_SUBTEXT));
            } else if (ACTION_GET_INFO.equals(action)) {
                replyTileInfo(intent.getStringExtra(EXTRA_TILE), intent.getParcelableExtra(EXTRA_FEEDBACK));
            } else if (ACTION_IMAGE.equals(action)) {
                // A missing state defaults to 0 here, while FireReceiver supplies -1 itself when
                // its bundle has none.
                updateTileImage(intent.getStringExtra(EXTRA_TILE), intent.getStringExtra(EXTRA_TILE_IMAGE), intent.getIntExtra(EXTRA_TILE_STATE, 0));
            } else if (ACTION_LONG_PRESS.equals(action)) {
                sendRequery(intent.getParcelableExtra(EXTRA_CMP));
            }
        }
    }
}
