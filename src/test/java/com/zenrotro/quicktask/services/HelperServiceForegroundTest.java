/*
 * Checks how the helper service presents itself. With no battery-optimisation exemption it runs in
 * the foreground under a minimum-importance ongoing notification; with the exemption it posts
 * nothing and stays in the background. An image it cannot read for lack of permission posts a
 * separate tap-here notification. Each notification checked must open MainActivity through an
 * immutable PendingIntent.
 */
package com.zenrotro.quicktask.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;

import static com.zenrotro.quicktask.TaskerHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: HelperService in the foreground with its ongoing notification, and the "tap here"
 * notification when the read permission is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperServiceForegroundTest {

    private Application app;
    /**
     * Shadow of the notification manager, taken once per test and read for posted notifications by
     * id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** Android 12 and later refuse a PendingIntent without a mutability flag from this target SDK. */
    private static void assertOpensMainActivity(Notification notification) {
        assertNotNull(notification.contentIntent);
        // Immutable is the mutability flag that assertOpensMainActivity requires.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void runsInForegroundWithOngoingNotification() {
        final ServiceController<HelperService> controller =
                Robolectric.buildService(HelperService.class, HelperService.createLoadIntent(app)).create();
        final ShadowService service = shadowOf(controller.get());

        final Notification notification = service.getLastForegroundNotification();
        assertNotNull(notification);
        // Id 2 is the foreground notification; the tap-here notification uses id 1.
        assertEquals(2, service.getLastForegroundNotificationId());
        assertEquals("ongoing_channel", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_MIN,
                app.getSystemService(NotificationManager.class).getNotificationChannel("ongoing_channel").getImportance());
        assertEquals(app.getString(R.string.running),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpensMainActivity(notification);

        // Destroying the service must take it out of the foreground.
        controller.destroy();
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void exemptFromBatteryOptimisationStaysInBackground() {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        final ServiceController<HelperService> controller =
                Robolectric.buildService(HelperService.class, HelperService.createLoadIntent(app)).create();

        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        controller.destroy();
        // Zero means neither the ongoing notification nor any other was posted.
        assertEquals(0, notifications.size());
    }

    @Test
    public void missingReadPermissionPostsTapHere() throws InterruptedException {
        // The test app holds no image-read permission, so this content URI cannot be loaded and
        // the tap-here notification follows.
        final Intent intent = HelperService.createImageIntent(app, "tile",
                "content://com.android.providers.media.documents/document/image%3A1", 0);
        // startCommand hands the image intent to the service; the notification is posted
        // asynchronously, hence the wait for id 1.
        Robolectric.buildService(HelperService.class, intent).create().startCommand(0, 1);

        waitFor(() -> notifications.getNotification(1) != null);
        final Notification notification = notifications.getNotification(1);
        assertEquals("permission_channel", notification.getChannelId());
        assertEquals(app.getString(R.string.tap_here),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpensMainActivity(notification);
    }
}
