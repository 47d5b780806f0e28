/*
 * Exercises the numbered quick settings tile services. Listening shows the stored label, subtitle,
 * state and icon. A tap, a double tap or a long press each become one REQUEST_QUERY broadcast
 * whose pass-through data names the tile, the event and its status. A tap is held back for the
 * double-tap timeout on the main looper, so the tests advance that looper's clock around the
 * timeout and count the REQUEST_QUERY broadcasts the application has recorded. Long presses arrive
 * through LongPressActivity, which starts the helper service to send the query.
 */
package com.zenrotro.quicktask.services.tiles;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.ViewConfiguration;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.services.HelperService;
import com.zenrotro.quicktask.ui.BlankActivity;
import com.zenrotro.quicktask.ui.LongPressActivity;
import com.zenrotro.quicktask.ui.QueryTileActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.zenrotro.quicktask.TaskerHost.addTile;
import static com.zenrotro.quicktask.TaskerHost.startListening;
import static com.zenrotro.quicktask.TaskerHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the numbered tile services show their stored tile and turn a tap, a double tap and a
 * long press into Tasker's REQUEST_QUERY.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickTileServiceTest {

    private static final String REQUEST_QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY";
    private static final String PASS_THROUGH = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
    /**
     * The tests idle just short of this timeout, just past it, at half of it or at twice it, to
     * place taps around the deadline.
     */
    private static final Duration DOUBLE_TAP = Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout());

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startListeningShowsTheTileOfItsServiceNumber() throws InterruptedException {
        addTile("lamp", "Label lamp", "Sub lamp", "account", 12, 0, false, false);
        // A second stored tile means TileService12 must pick lamp, not simply the only tile.
        addTile("other", "Other", "android", 1);

        final Tile qs = startListening(TileService12.class).getQsTile();

        assertEquals(Tile.STATE_ACTIVE, qs.getState());
        assertEquals("Label lamp", qs.getLabel());
        assertEquals("Sub lamp", qs.getSubtitle());
        assertEquals(Icon.TYPE_RESOURCE, qs.getIcon().getType());
        // The image name account resolves to the bundled drawable of that name as a resource icon.
        assertEquals(R.drawable.account, qs.getIcon().getResId());
    }

    @Test
    public void customImageShownOrAndroidDrawableWhenItFails() throws Exception {
        final File png = temp.newFile("icon.png");
        // An 8x8 ARGB image written as PNG, so the file URI resolves to a real image.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        addTile("picture", "Picture", "file://" + png.getAbsolutePath(), 1);
        // Names a file that is never created, so loading its image fails.
        addTile("missing", "Missing", "file://" + temp.getRoot().getAbsolutePath() + "/none.png", 2);

        final Tile picture = startListening(TileService1.class).getQsTile();
        assertEquals(Tile.STATE_INACTIVE, picture.getState());
        assertEquals(Icon.TYPE_BITMAP, picture.getIcon().getType());

        final Tile missing = startListening(TileService2.class).getQsTile();
        // A failed image makes the tile unavailable and falls back to the android drawable.
        assertEquals(Tile.STATE_UNAVAILABLE, missing.getState());
        assertEquals(Icon.TYPE_RESOURCE, missing.getIcon().getType());
        assertEquals(R.drawable.android, missing.getIcon().getResId());
    }

    /** A single tap is sent once the double-tap timeout passes; a collapsing tile closes the shade. */
    @Test
    public void tapSendsClickAfterTheDoubleTapTimeout() throws InterruptedException {
        addTile("t1", "T1", "", "account", 0, 1, false, true);
        final TileService service = startListening(TileService1.class);

        service.onClick();
        // One millisecond short of the timeout, the tap is still pending, so no query has gone
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(DOUBLE_TAP.minusMillis(1));
        assertEquals(0, requeries().size());
        // Two more milliseconds cross the timeout and release the single click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));

        assertEquals(1, requeries().size());
        final Intent query = requeries().get(0);
        assertEquals(QueryTileActivity.class.getName(),
                query.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        assertEvent(query, "t1", true, false, 1);
        // This tile was stored with its last flag set, and the tap starts BlankActivity.
        assertEquals(BlankActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondTapWithinTheTimeoutSendsOneDoubleTap() throws InterruptedException {
        addTile("t1", "T1", "account", 0);
        final TileService service = startListening(TileService1.class);

        service.onClick();
        // The second tap lands at half the timeout; idling twice the timeout afterwards shows no
        // separate click follows the double tap.
        shadowOf(Looper.getMainLooper()).idleFor(DOUBLE_TAP.dividedBy(2));
        service.onClick();
        shadowOf(Looper.getMainLooper()).idleFor(DOUBLE_TAP.multipliedBy(2));

        assertEquals(1, requeries().size());
        assertEvent(requeries().get(0), "t1", false, true, 0);
        // No activity starts for this tile, unlike the tile in the single-tap test.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** On a locked device a secure tile unlocks before sending. */
    @Test
    public void secureTileUnlocksFirst() throws InterruptedException {
        addTile("secure", "Secure", "", "account", 0, 0, true, false);
        final TileService secure = startListening(TileService1.class);
        shadowOf(secure).setLocked(true);

        secure.onClick();
        shadowOf(Looper.getMainLooper()).idleFor(DOUBLE_TAP.multipliedBy(2));

        // isLocked reads false after the click, showing the service unlocked before sending it.
        assertFalse(secure.isLocked());
        assertEquals(1, requeries().size());
        assertEvent(requeries().get(0), "secure", true, false, 0);
    }

    @Test
    public void longPressSendsLongClickThroughHelperService() throws InterruptedException {
        addTile("t2", "T2", "account", 2);
        final ComponentName tile = new ComponentName(app, TileService1.class);

        // The system's tile-preferences intent for a long press names the tile's component;
        // LongPressActivity answers it by starting the helper service.
        Robolectric.buildActivity(LongPressActivity.class,
                new Intent(TileService.ACTION_QS_TILE_PREFERENCES).putExtra(Intent.EXTRA_COMPONENT_NAME, tile))
                .setup();
        final Intent start = shadowOf(app).getNextStartedService();
        assertEquals(HelperService.class.getName(), start.getComponent().getClassName());
        // The recorded start intent is replayed into a built service, whose broadcast arrives
        // asynchronously, hence waitFor.
        Robolectric.buildService(HelperService.class, start).create().startCommand(0, 1);
        waitFor(() -> !requeries().isEmpty());

        // A long press is neither click nor double tap; status 2 matches the number the tile was
        // stored with.
        assertEvent(requeries().get(0), "t2", false, false, 2);
    }

    /**
     * Keeps only the REQUEST_QUERY broadcasts, in the order the application shadow recorded them.
     */
    private List<Intent> requeries() {
        final List<Intent> found = new ArrayList<>();
        for (final Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (REQUEST_QUERY.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static void assertEvent(final Intent query, final String name, final boolean click,
                                    final boolean doubleTap, final int status) {
        final Bundle data = query.getBundleExtra(PASS_THROUGH);
        assertEquals(name, data.getString("com.zenrotro.quicktask.extra.TILE"));
        assertEquals(click, data.getBoolean("com.zenrotro.quicktask.extra.CLICK"));
        assertEquals(doubleTap, data.getBoolean("com.zenrotro.quicktask.extra.DOUBLE_TAP"));
        // The default -1 makes a missing status fail instead of reading as 0.
        assertEquals(status, data.getInt("com.zenrotro.quicktask.extra.STATUS", -1));
    }
}
