/*
 * Registers notification channels described by a fixed enum of channel types, and does nothing
 * below Android 8.0, where channels do not exist. Each type carries its id, string resource ids
 * for its name and description, its importance and its badge flag. Lights and vibration are
 * applied only when a type sets them.
 */
package app.tile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenrotro.quicktask.R;

public class NotificationChannels {

  public static void createChannel(Context context, ChannelType channelType) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // A missing notification service skips registration silently.
      if (null == notificationManager) return;
      // Creates the channel only when none with this id exists yet, so repeated calls leave an
      // existing channel and its user settings as they are.
      if (null == notificationManager.getNotificationChannel(channelType.getChannelId())) {
        NotificationChannel channel = new NotificationChannel(
            channelType.getChannelId(),
            channelType.getName(context),
            channelType.getImportance()
        );
        channel.setDescription(channelType.getDescription(context));
        channel.setShowBadge(channelType.isShowBadge());
        if (null != channelType.getVibrationPattern()) {
          channel.setVibrationPattern(channelType.getVibrationPattern());
          channel.enableVibration(true);
        }
        // Zero means no light color, so the lights stay off.
        if (0 != channelType.getLightColor()) {
          channel.enableLights(true);
          channel.setLightColor(channelType.getLightColor());
        }
        notificationManager.createNotificationChannel(channel);
      }
    }
  }

  public enum ChannelType {
    /**
     * The permission channel uses high importance and shows a badge; the ongoing channel uses
     * minimum importance without a badge.
     */
    PERM_CHANNEL("permission_channel", R.string.perm_channel, R.string.perm_channel_desc,
        NotificationManager.IMPORTANCE_HIGH, true),
    ONGOING("ongoing_channel", R.string.ongoing_channel, R.string.ongoing_channel_desc,
        NotificationManager.IMPORTANCE_MIN, false);

    private String channelId;
    private int nameResId;
    private int descriptionResId;
    private int importance;
    private boolean showBadge;
    private int lightColor;
    private long[] vibrationPattern;

    ChannelType(String channelId, int nameResId, int descriptionResId, int importance,
        boolean showBadge) {
      this.channelId = channelId;
      this.nameResId = nameResId;
      this.descriptionResId = descriptionResId;
      this.importance = importance;
      this.showBadge = showBadge;
      this.lightColor = 0;
      this.vibrationPattern = null;
    }

    public int getLightColor() {
      return lightColor;
    }

    /**
     * The name and description are resolved from resources on each call, so they follow the given
     * context's locale.
     */
    public String getDescription(Context context) {
      return context.getString(descriptionResId);
    }

    public String getChannelId() {
      return channelId;
    }

    public String getName(Context context) {
      return context.getString(nameResId);
    }

    public int getImportance() {
      return importance;
    }

    public boolean isShowBadge() {
      return showBadge;
    }

    public long[] getVibrationPattern() {
      return vibrationPattern;
    }
  }
}
