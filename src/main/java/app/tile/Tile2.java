package app.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenrotro.quicktask.R;

public class Tile2 implements Parcelable {
  private boolean enabled;
  private int iconResId;
  private String key;
  private String label;
  private int sortOrder;
  private int spanCount;
  private boolean pinned;
  private String iconUri;
  private boolean visible;
  private String iconResourceName;
  private String subtitle;

  public Tile2() {
    iconResId = 0;
    key = null;
    enabled = false;
    label = null;
    sortOrder = -1;
    spanCount = 0;
    pinned = false;
    iconUri = "";
    visible = false;
    iconResourceName = "";
    subtitle = "";
  }

  public Bitmap loadIcon(Context context) {
    try {
      int tileSizeDp = context.getResources().getDimensionPixelSize(R.dimen.tile_size);
      return BitmapLoader.loadBitmap(context, getIconUri(), tileSizeDp, tileSizeDp);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Tile2 tile = (Tile2) o;

    return iconResId == tile.iconResId &&
        enabled == tile.enabled &&
        sortOrder == tile.sortOrder &&
        spanCount == tile.spanCount &&

        TextUtils.equals(key, tile.key) &&
        subtitle.equals(tile.subtitle) &&
        TextUtils.equals(label, tile.label) &&
        pinned == tile.pinned &&
        iconUri.equals(tile.iconUri) &&
        visible == tile.visible;
  }

  @Override
  public int hashCode() {
    int result = iconResId;
    result = 31 * result + (key != null ? key.hashCode() : 0);
    result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
    result = 31 * result + (enabled ? 1 : 0);
    result = 31 * result + (label != null ? label.hashCode() : 0);
    result = 31 * result + sortOrder;
    result = 31 * result + spanCount;
    result = 31 * result + (pinned ? 1 : 0);
    result = 31 * result + (visible ? 1 : 0);
    return result;
  }

  public void parsePayload(String payload, int versionCode) {
    String[] parts = payload.split("\u0007", -1);

    if (!((parts.length == 9 && versionCode <= 44) ||
        (versionCode <= 44 && parts.length == 9) ||
        (versionCode > 44 && parts.length == 10))) throw new IllegalArgumentException("Malformed payload");

    try {
      iconResourceName = "";
      enabled = Boolean.parseBoolean(parts[0]);
      iconResId = Integer.parseInt(parts[1]);
      key = parts[2];
      label = parts[3];
      sortOrder = Integer.parseInt(parts[4]);
      spanCount = Integer.parseInt(parts[5]);
      pinned = Boolean.parseBoolean(parts[6]);
      iconUri = parts[7];
      visible = Boolean.parseBoolean(parts[8]);
      subtitle = parts.length == 10 ? parts[9] : "";
    } catch (Exception e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  public void resolveIcon(Context context, String iconResource) {
    iconResourceName = iconResource;
    try {
      iconResId = context.getResources().getIdentifier(iconResource, "drawable", context.getPackageName());
    } catch (Exception e) {
      iconResId = R.drawable.android;
      iconUri = iconResource;
    }

    if (iconResId == 0) {
      iconResId = R.drawable.android;
      iconUri = iconResource;
    } else {
      iconUri = "";
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte) (enabled ? 1 : 0));
    dest.writeInt(iconResId);
    dest.writeString(key);
    dest.writeString(label);
    dest.writeInt(sortOrder);
    dest.writeInt(spanCount);
    dest.writeByte((byte) (pinned ? 1 : 0));
    dest.writeString(iconUri);
    dest.writeByte((byte) (visible ? 1 : 0));
    dest.writeString(iconResourceName);
    dest.writeString(subtitle);
  }

  public Tile2(Parcel in) {
    enabled = in.readByte() != 0;
    iconResId = in.readInt();
    key = in.readString();
    label = in.readString();
    sortOrder = in.readInt();
    spanCount = in.readInt();
    pinned = in.readByte() != 0;
    iconUri = in.readString();
    visible = in.readByte() != 0;
    iconResourceName = in.readString();
    subtitle = in.readString();
  }

  public void setEnabled(int enabled) {
    this.enabled = enabled != 0;
  }

  public int getIconResId() {
    return iconResId;
  }

  public Uri getIconUri() {
    return Uri.parse(iconUri);
  }

  public String getKey() {
    return key;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getLabel() {
    return label;
  }

  public String getIconResourceName() {
    return iconResourceName;
  }

  public int getSortOrder() {
    return sortOrder;
  }

  public int getSpanCount() {
    return spanCount;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean hasIconUri() {
    return !TextUtils.isEmpty(iconUri);
  }

  public boolean isPinned() {
    return pinned;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String toPayload() {
    return enabled + "\u0007" + iconResId + "\u0007" + key +
        "\u0007" + label + "\u0007" + sortOrder + "\u0007" + spanCount + "\u0007" +
        pinned + "\u0007" + iconUri + "\u0007" + visible + "\u0007" + subtitle;
  }

  public void setVisible(int visible) {
    this.visible = visible != 0;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setIconResId(int iconResId) {
    this.iconResId = iconResId;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public String toString() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setPinned(int pinned) {
    this.pinned = pinned != 0;
  }

  public void setPinned(boolean pinned) {
    this.pinned = pinned;
  }

  public void setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;
  }

  public void setSpanCount(int spanCount) {
    this.spanCount = spanCount;
  }

  public void setSubtitle(String subtitle) {
    if (null == subtitle) return;
    this.subtitle = subtitle;
  }

  // The app's other classes name the same values as follows: the key is the tile's name, the
  // subtitle its subtext, the sort order its service slot, the span count its state (0 active,
  // 1 inactive, 2 unavailable), enabled the secure flag and pinned the collapse flag.

  public String getName() { return key; }

  public String getTileName() { return key; }

  public void setName(String name) { key = name; }

  public String getSubtext() { return subtitle; }

  public void setSubtext(String subtext) { setSubtitle(subtext); }

  public int getImageResource() { return iconResId; }

  public int getIconRes() { return iconResId; }

  public int getIconResource() { return iconResId; }

  public int getIcon() { return iconResId; }

  public void setIconResource(int iconResource) { iconResId = iconResource; }

  public void setImage(Context context, String image) { resolveIcon(context, image); }

  public void setIcon(Context context, String icon) { resolveIcon(context, icon); }

  public boolean hasCustomImage() { return hasIconUri(); }

  public boolean hasCustomIcon() { return hasIconUri(); }

  public boolean usesCustomIcon() { return hasIconUri(); }

  /** Tiles showing a custom image need the read permission to be refreshed. */
  public boolean isLocked() { return hasIconUri(); }

  public Uri getCustomImage() { return getIconUri(); }

  /** The stored image: a bundled drawable's name or a custom image's Uri string. */
  public String getImage() { return iconResourceName; }

  public Bitmap getIcon(Context context) { return loadIcon(context); }

  public int getService() { return sortOrder; }

  public int getServiceId() { return sortOrder; }

  public int getId() { return sortOrder; }

  public void setService(int service) { sortOrder = service; }

  public int getState() { return spanCount; }

  public int getStatus() { return spanCount; }

  public void setState(int state) { spanCount = state; }

  public boolean isSecure() { return enabled; }

  public boolean supportsUnlock() { return enabled; }

  public void setSecure(int secure) { setEnabled(secure); }

  public void setSecure(boolean secure) { enabled = secure; }

  public boolean isCollapse() { return pinned; }

  public boolean shouldCollapse() { return pinned; }

  public void setCollapse(int collapse) { setPinned(collapse); }

  public void setCollapse(boolean collapse) { pinned = collapse; }

  public boolean isActive() { return visible; }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    @Override
    public Tile2 createFromParcel(Parcel source) {
      return new Tile2(source);
    }

    @Override
    public Tile2[] newArray(int size) {
      return new Tile2[size];
    }
  };
}
