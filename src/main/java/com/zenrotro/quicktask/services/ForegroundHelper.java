/*
 * Puts the wrapped Service into the foreground with a low-priority ongoing notification, but only
 * on Android O and later and only when the app is not exempt from battery optimizations. start()
 * builds the notification from a NotificationConfig and calls startForeground, and it records that
 * it did so in foregroundStarted. stop() removes the notification only when that flag is set. The
 * service is held through a WeakReference, so both paths first check that it has not been
 * collected.
 */
package com.zenrotro.quicktask.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.ui.MainActivity;

import app.tile.NotificationChannels;

import java.lang.ref.WeakReference;

public class ForegroundHelper extends ContextWrapper {

    /**
     * Supplies the icon, the title and text resource ids, and the notification id used by
     * startForeground.
     */
    private NotificationConfig config;
    /**
     * Becomes true only after startForeground has run, so stop() skips stopForeground in the
     * exempt case and below O.
     */
    private boolean foregroundStarted;

    /**
     * get() returns null once the service has been garbage collected, and each use checks for
     * that.
     */
    private WeakReference<Service> serviceRef;

    public ForegroundHelper(Service context, NotificationConfig config) {
        super(context);
        this.config = config;
        serviceRef = new WeakReference<>(context);
    }

    private void showNotification() {
        // Below O the method does nothing, so no foreground notification is ever posted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // No foreground notification is needed when exempt from battery optimizations
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                return;
            }

            // The channel is created before the builder names its id, because notifications on O
            // and later must post to an existing channel.
            NotificationChannels.createChannel(this, NotificationChannels.ChannelType.ONGOING);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.ChannelType.ONGOING.getChannelId())
                    .setSmallIcon(config.getIconRes())
                    .setContentTitle(config.getTitle(this))
                    .setContentText(config.getText(this))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(config.getText(this)))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE);

            // The two-argument getColor with a null theme exists from API 23, which this O-only
            // branch always satisfies.
            builder.setColor(getResources().getColor(R.color.colorAccent, null));

            // If building the tap intent throws, the notification is still posted, just without a
            // content intent.
            try {
                Intent mainActivityIntent = new Intent(this, MainActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // Adds MainActivity's declared parent activities as a back stack beneath it.
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(mainActivityIntent);

                // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across calls
                // and refreshes its extras; Android 12 and later refuse it without FLAG_IMMUTABLE.
                PendingIntent mainActivityPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                builder.setContentIntent(mainActivityPendingIntent);
            } catch (Exception ignored) {
            }

            Service service = serviceRef.get();
            if (service != null) {
                // The notification id from the config identifies this notification, so the same id
                // is used when it is removed later.
                service.startForeground(config.getNotificationId(), builder.build());
                foregroundStarted = true;
            }
        }
    }

    public void stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Service service = serviceRef.get();
            if (service != null) {
                if (foregroundStarted) {
                    // Passing true removes the notification as well as leaving the foreground
                    // state.
                    service.stopForeground(true);
                }
            }
        }
    }

    public void start() {
        showNotification();
    }

    /**
     * Holds resource ids and resolves strings only when asked, using the Context passed in.
     */
    protected static class NotificationConfig {
        private int iconRes;
        private int titleRes;
        private int textRes;
        private int notificationId;

        public NotificationConfig(int iconRes, int titleRes, int textRes, int notificationId) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.notificationId = notificationId;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getNotificationId() {
            return notificationId;
        }

        /**
         * showNotification calls this twice, once for the content text and once for the expanded
         * big-text style.
         */
        public String getText(Context context) {
            return context.getString(textRes);
        }

        public String getTitle(Context context) {
            return context.getString(titleRes);
        }
    }

}
