/*
 * Builds a broadcast Intent that describes a tile. Its action must be made of letters, digits and
 * dots, and build copies the configured fields into named extras. Click actions are stored as
 * intent-scheme URI strings rather than as PendingIntents.
 */
package app.tile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class TileBroadcastBuilder {

  private final String action;

  private String contentDescription;
  private PendingIntent onClick;
  private PendingIntent onLongClick;
  private String onClickUri;
  private String onLongClickUri;
  private String iconPackage;
  private String label;
  private boolean visible;
  private int iconId;

  public TileBroadcastBuilder(Context context, String action) {
    if (!isValidAction(action)) throw new IllegalArgumentException("Action not valid");
    // Icon ids are resolved against the caller's own package.
    iconPackage = context.getPackageName();
    this.action = action;
  }

  public static boolean isValidAction(String action) {
    // For example, com.example.TILE passes, while null, an empty string or my-tile fails.
    return ((null != action) && action.matches("[0-9A-Za-z.]+"));
  }

  public Intent build() {
    Intent i = new Intent(action);
    i.putExtra("visible", visible);
    i.putExtra("contentDescription", contentDescription);
    i.putExtra("label", label);
    i.putExtra("iconId", iconId);
    i.putExtra("iconPackage", iconPackage);
    i.putExtra("onClick", onClick);
    i.putExtra("onClickUri", onClickUri);
    i.putExtra("onLongClick", onLongClick);
    i.putExtra("onLongClickUri", onLongClickUri);
    return i;
  }

  public TileBroadcastBuilder setClickIntent(Intent onClick) {
    // Serializes the intent with the intent URI scheme and clears the PendingIntent field, so
    // build sends a null onClick; a null intent clears the URI too.
    this.onClickUri = toUriString(onClick);
    this.onClick = null;
    return this;
  }

  public TileBroadcastBuilder setLongClickIntent(Intent onLongClick) {
    this.onLongClickUri = toUriString(onLongClick);
    this.onLongClick = null;
    return this;
  }

  private String toUriString(Intent intent) {
    if (null != intent) return intent.toUri(Intent.URI_INTENT_SCHEME);
    return null;
  }

  public TileBroadcastBuilder setIcon(int iconId) {
    this.iconId = iconId;
    return this;
  }

  public TileBroadcastBuilder setLabel(String label) {
    this.label = label;
    return this;
  }

  public TileBroadcastBuilder setVisible(boolean visible) {
    this.visible = visible;
    return this;
  }
}
