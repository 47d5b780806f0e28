/*
 * Base class for a fixed set of Quick Settings tile services, each subclass mapped to a slot
 * number taken from the end of its class name. Tile data is read from the tile database on a
 * per-service HandlerThread (TileLoader) and posted back to this service's main-thread
 * handleMessage. That method caches the data, redraws the system Tile when a refresh is pending,
 * and runs any tap that arrived before the data did. Clicks pass through a double-tap timer, and
 * the resulting single or double tap broadcasts a plugin query intent carrying the tile name, the
 * tap kind and the state. For secure tiles on a locked device the tap waits for an unlock first.
 * Refreshes are started by onStartListening, by onTileAdded, and by a local ACTION_REFRESH
 * broadcast.
 */
package com.zenrotro.quicktask.services.tiles;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.ViewConfiguration;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.core.QuickTask;
import com.zenrotro.quicktask.core.TileDatabase;
import com.zenrotro.quicktask.ui.BlankActivity;
import com.zenrotro.quicktask.ui.QueryTileActivity;

import app.tile.Tile2;

import plugin.PluginIntents;

@TargetApi(Build.VERSION_CODES.N)
public abstract class QuickTileService extends TileService implements Handler.Callback {

    /**
     * Sent as a local broadcast by QuickTileUtils.requestListeningState and handled by
     * RefreshReceiver.
     */
    public static final String ACTION_REFRESH = "com.zenrotro.quicktask.action.REFRESH";
    /**
     * Matches the slot subclasses TileService1 through TileService40.
     */
    public static final int MAX_SERVICES = 40;

    private HandlerThread tileLoaderThread;
    private TileLoader loader;

    /**
     * Non-null only while a first click waits to see whether a second click follows.
     */
    private DoubleTapTimer timer;

    /**
     * updatePending, tapPending and doubleTapPending record requests made before data arrives, and
     * handleMessage clears each one as it acts on it.
     */
    private boolean updatePending = false;
    private boolean doubleTapPending = false;
    private boolean tapPending = false;
    /** Set when the last redraw failed, so the next load redraws even unchanged data. */
    private boolean redrawFailed = false;
    /**
     * Cached tile data, which stays null until the first successful load, so tap handlers defer
     * until then.
     */
    private Tile2 tile;
    /**
     * The system tile, valid between onStartListening and onStopListening and null otherwise.
     */
    private Tile androidTile;
    private RefreshReceiver refreshReceiver;

    /**
     * Builds the plugin host's request-query broadcast and names QueryTileActivity as the
     * requesting activity.
     */
    public static Intent getNewRequeryIntent() {
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryTileActivity.class.getName());
    }

    private int getServiceNumber() {
        return getServiceNumber(this.getClass().getName());
    }

    // The service number is the one or two digit suffix of the class name (TileService1..TileService40)
    public static int getServiceNumber(String serviceName) {
        // Reads the last two characters, for example "e7" from TileService7, which parses only
        // "7", or "23" from TileService23, which parses as 23. A name that does not end in digits
        // throws NumberFormatException.
        String suffix = serviceName.substring(serviceName.length() - 2);
        if (suffix.charAt(0) == 'e') {
            return Integer.parseInt(serviceName.substring(serviceName.length() - 1));
        } else {
            return Integer.parseInt(suffix);
        }
    }

    private void loadTile() {
        // The message carries no data, because the loader always looks up this service's slot
        // number.
        loader.sendMessage(loader.obtainMessage(0, null));
    }

    private void performDoubleTap() {
        // performTap and performDoubleTap read tile, so they run only once it is loaded. For a
        // secure tile on a locked device, the send is deferred until the user unlocks.
        if (isLocked() && tile.isSecure()) {
            unlockAndRun(() -> sendToTasker(false));
        } else {
            sendToTasker(false);
        }
    }

    private void performTap() {
        if (isLocked() && tile.isSecure()) {
            unlockAndRun(() -> sendToTasker(true));
        } else {
            sendToTasker(true);
        }
    }

    @SuppressLint("MissingPermission")
    private void sendToTasker(boolean click) {
        if (tile.isCollapse()) {
            // Below Android 12 the close-system-dialogs broadcast collapses the shade. From
            // Android 12 on, that broadcast is restricted for apps, so a BlankActivity is launched
            // through startActivityAndCollapse instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } else {
                Intent i = new Intent(this, BlankActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAndCollapse(i);
            }
        }

        Bundle b = new Bundle();

        b.putString("com.zenrotro.quicktask.extra.TILE", tile.getName());
        // CLICK and DOUBLE_TAP are always set to opposite values, so the receiver can read either
        // one.
        if (click) {
            b.putBoolean("com.zenrotro.quicktask.extra.CLICK", true);
            b.putBoolean("com.zenrotro.quicktask.extra.DOUBLE_TAP", false);
        } else {
            b.putBoolean("com.zenrotro.quicktask.extra.CLICK", false);
            b.putBoolean("com.zenrotro.quicktask.extra.DOUBLE_TAP", true);
        }
        b.putInt("com.zenrotro.quicktask.extra.STATUS", tile.getState());

        Intent i = getNewRequeryIntent();
        // The bundle travels as pass-through data on the query intent rather than as plain extras.
        PluginIntents.Event.addPassThroughData(i, b);

        sendBroadcast(i);
    }

    private void updateTile() {
        try {
            int status = tile.getState();
            // Stored state 0 maps to active, 1 to inactive and 2 to unavailable, and any other
            // value leaves the tile's previous state unchanged.
            switch (status) {
                case 0:
                    androidTile.setState(Tile.STATE_ACTIVE);
                    break;
                case 1:
                    androidTile.setState(Tile.STATE_INACTIVE);
                    break;
                case 2:
                    androidTile.setState(Tile.STATE_UNAVAILABLE);
                    break;
            }

            androidTile.setLabel(tile.getLabel());
            // Tile subtitles exist only from API 29, so older releases show the label alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                androidTile.setSubtitle(tile.getSubtext());
            }

            if (!tile.hasCustomImage()) {
                androidTile.setIcon(Icon.createWithResource(this, tile.getImageResource()));
            } else {
                // If a custom icon fails to load, the bundled android drawable is shown instead.
                Bitmap b = tile.loadIcon(this);
                if (b == null) {
                    androidTile.setIcon(Icon.createWithResource(this, R.drawable.android));
                } else {
                    androidTile.setIcon(Icon.createWithBitmap(b));
                }
            }

            // Any failure, for example androidTile being null after onStopListening, drops this
            // refresh and marks it for the next load.
            androidTile.updateTile();
        } catch (Exception ignore) {
            redrawFailed = true;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Never null, because TileLoader posts only when it found a tile.
        Tile2 newTile = (Tile2) msg.obj;

        // The tile UI is redrawn only when a refresh was requested and the loaded data differ or
        // the last redraw failed; otherwise the cache is just replaced.
        if (updatePending) {
            if (!newTile.equals(tile) || redrawFailed) {
                redrawFailed = false;
                tile = newTile;
                updateTile();
            }
            // The flag is cleared even when no redraw happened, so a later load that nobody
            // requested only replaces the cache.
            updatePending = false;
        } else {
            tile = newTile;
        }
        // Deferred taps run after the cache is set, so performTap and performDoubleTap see a
        // non-null tile.
        if (tapPending) {
            tapPending = false;
            performTap();
        }
        if (doubleTapPending) {
            doubleTapPending = false;
            performDoubleTap();
        }
        return true;
    }

    @Override
    public void onClick() {
        // A second click before the timer expires is a double tap
        if (timer != null) {
            timer.cancel();
            timer = null;
            // No data has loaded yet, so the double tap is left for handleMessage to run.
            if (tile == null) {
                doubleTapPending = true;
            } else {
                performDoubleTap();
            }
        } else {
            // A first click only starts the timer; the single tap fires in DoubleTapTimer.onFinish if
            // no second click comes.
            timer = new DoubleTapTimer();
            timer.start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each service instance gets its own loader thread, named for example "loader7" for slot
        // 7.
        tileLoaderThread = new HandlerThread("loader" + getServiceNumber(), Process.THREAD_PRIORITY_DEFAULT);
        tileLoaderThread.start();
        // The reply Handler is created here on the main thread, so the loader's results reach
        // handleMessage on the main thread.
        loader = new TileLoader(new Handler(this), tileLoaderThread.getLooper(), this, getServiceNumber());
        refreshReceiver = new RefreshReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer keeps a pending single tap from firing after the service is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
        // quitSafely lets a load that is already due finish before the looper stops.
        tileLoaderThread.quitSafely();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        } catch (Exception ignore) {

        }
    }

    @Override
    public void onStartListening() {
        // The tile is fetched again on every start, because onStopListening cleared it.
        androidTile = getQsTile();
        updatePending = true;
        loadTile();
    }

    @Override
    public void onStopListening() {
        // Any later updateTile call then throws on the null tile, and that failure is recorded as
        // redrawFailed.
        androidTile = null;
    }

    @Override
    public void onTileAdded() {
        androidTile = getQsTile();
        // Without a tile object yet, the system is asked to start listening instead, which leads
        // to onStartListening.
        if (androidTile == null) {
            QuickTileUtils.requestListeningState(this, getServiceNumber());
        } else {
            // If data is already cached the tile is redrawn right away; otherwise a load is
            // started and marked for redraw.
            if (tile != null) {
                updateTile();
            } else {
                updatePending = true;
                loadTile();
            }
        }
    }

    /**
     * Runs on the loader thread's looper and looks up this service's slot number in the tile
     * database. Each result is handed to caller.
     */
    private static class TileLoader extends Handler {
        private Context context;
        private int serviceNumber;
        private Handler caller;

        public TileLoader(Handler caller, Looper looper, Context context, int serviceNumber) {
            super(looper);
            this.caller = caller;
            this.context = context;
            this.serviceNumber = serviceNumber;
        }

        @Override
        public void handleMessage(Message msg) {
            // The application context is used here, so the database lookup does not hold onto the
            // service context.
            TileDatabase db = QuickTask.fromContext(context.getApplicationContext()).getTileDatabase();

            SQLiteDatabase sqLiteDatabase;
            try {
                sqLiteDatabase = db.getReadableDatabase();
            } catch (Exception e) {
                // If the database cannot be opened, nothing is posted and any pending flags stay
                // set until a later load succeeds.
                return;
            }
            try {
                Tile2 t = db.findTileByService(context.getApplicationContext(), sqLiteDatabase, serviceNumber);
                if (t != null) {
                    caller.sendMessage(caller.obtainMessage(0, t));
                }
            } catch (Exception e) {

            } finally {
                // The database is released whether the lookup returned, found nothing or threw.
                db.releaseDatabase(sqLiteDatabase);
            }
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_REFRESH.equals(intent.getAction())) {
                // Re-reads the system tile and requests a redraw, just like onStartListening, so
                // broadcasts received while not listening leave androidTile null.
                androidTile = getQsTile();
                updatePending = true;
                loadTile();
            }
        }
    }

    private class DoubleTapTimer extends CountDownTimer {

        public DoubleTapTimer() {
            // Both the length and the tick interval equal the system double-tap timeout, so only
            // onFinish matters.
            super(ViewConfiguration.getDoubleTapTimeout(), ViewConfiguration.getDoubleTapTimeout());
        }

        @Override
        public void onFinish() {
            // timer is cleared first, so the next click starts a new wait instead of counting as a
            // double tap.
            timer = null;
            if (tile == null) {
                tapPending = true;
            } else {
                performTap();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }
}
