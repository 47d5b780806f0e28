package app.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenrotro.quicktask.R;

public class Tile2 implements Parcelable {
  private boolean secure;
  private int imageResource;
  private String name;
  private String label;
  private int service;
  private int state;
  private boolean collapse;
  private String customImage;
  private boolean visible;
  private String image;
  private String subtext;

  public Tile2() {
    imageResource = 0;
    name = null;
    secure = false;
    label = null;
    service = -1;
    state = 0;
    collapse = false;
    customImage = "";
    visible = false;
    image = "";
    subtext = "";
  }

  public Bitmap loadIcon(Context context) {
    try {
      int tileSizePx = context.getResources().getDimensionPixelSize(R.dimen.tile_size);
      return BitmapLoader.loadBitmap(context, getCustomImage(), tileSizePx, tileSizePx);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Tile2 tile = (Tile2) o;

    return imageResource == tile.imageResource &&
        secure == tile.secure &&
        service == tile.service &&
        state == tile.state &&

        TextUtils.equals(name, tile.name) &&
        subtext.equals(tile.subtext) &&
        TextUtils.equals(label, tile.label) &&
        collapse == tile.collapse &&
        customImage.equals(tile.customImage) &&
        visible == tile.visible;
  }

  @Override
  public int hashCode() {
    int result = imageResource;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (subtext != null ? subtext.hashCode() : 0);
    result = 31 * result + (secure ? 1 : 0);
    result = 31 * result + (label != null ? label.hashCode() : 0);
    result = 31 * result + service;
    result = 31 * result + state;
    result = 31 * result + (collapse ? 1 : 0);
    result = 31 * result + (visible ? 1 : 0);
    return result;
  }

  public void parsePayload(String payload, int versionCode) {
    String[] parts = payload.split("\u0007", -1);

    if (!((parts.length == 9 && versionCode <= 44) ||
        (versionCode <= 44 && parts.length == 9) ||
        (versionCode > 44 && parts.length == 10))) throw new IllegalArgumentException("Malformed payload");

    try {
      image = "";
      secure = Boolean.parseBoolean(parts[0]);
      imageResource = Integer.parseInt(parts[1]);
      name = parts[2];
      label = parts[3];
      service = Integer.parseInt(parts[4]);
      state = Integer.parseInt(parts[5]);
      collapse = Boolean.parseBoolean(parts[6]);
      customImage = parts[7];
      visible = Boolean.parseBoolean(parts[8]);
      subtext = parts.length == 10 ? parts[9] : "";
    } catch (Exception e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  public void setImage(Context context, String image) {
    this.image = image;
    try {
      imageResource = context.getResources().getIdentifier(image, "drawable", context.getPackageName());
    } catch (Exception e) {
      imageResource = R.drawable.android;
      customImage = image;
    }

    if (imageResource == 0) {
      imageResource = R.drawable.android;
      customImage = image;
    } else {
      customImage = "";
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte) (secure ? 1 : 0));
    dest.writeInt(imageResource);
    dest.writeString(name);
    dest.writeString(label);
    dest.writeInt(service);
    dest.writeInt(state);
    dest.writeByte((byte) (collapse ? 1 : 0));
    dest.writeString(customImage);
    dest.writeByte((byte) (visible ? 1 : 0));
    dest.writeString(image);
    dest.writeString(subtext);
  }

  public Tile2(Parcel in) {
    secure = in.readByte() != 0;
    imageResource = in.readInt();
    name = in.readString();
    label = in.readString();
    service = in.readInt();
    state = in.readInt();
    collapse = in.readByte() != 0;
    customImage = in.readString();
    visible = in.readByte() != 0;
    image = in.readString();
    subtext = in.readString();
  }

  public void setSecure(int secure) {
    this.secure = secure != 0;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  public int getImageResource() {
    return imageResource;
  }

  public Uri getCustomImage() {
    return Uri.parse(customImage);
  }

  public String getName() {
    return name;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getLabel() {
    return label;
  }

  public String getImage() {
    return image;
  }

  public int getService() {
    return service;
  }

  public int getState() {
    return state;
  }

  public String getSubtext() {
    return subtext;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean hasCustomImage() {
    return !TextUtils.isEmpty(customImage);
  }

  public boolean isCollapse() {
    return collapse;
  }

  public boolean isSecure() {
    return secure;
  }

  public String toPayload() {
    return secure + "\u0007" + imageResource + "\u0007" + name +
        "\u0007" + label + "\u0007" + service + "\u0007" + state + "\u0007" +
        collapse + "\u0007" + customImage + "\u0007" + visible + "\u0007" + subtext;
  }

  public void setVisible(int visible) {
    this.visible = visible != 0;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setImageResource(int imageResource) {
    this.imageResource = imageResource;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setCollapse(int collapse) {
    this.collapse = collapse != 0;
  }

  public void setCollapse(boolean collapse) {
    this.collapse = collapse;
  }

  public void setService(int service) {
    this.service = service;
  }

  public void setState(int state) {
    this.state = state;
  }

  public void setSubtext(String subtext) {
    if (null == subtext) return;
    this.subtext = subtext;
  }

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
