/*
 * Wraps another Drawable and forwards nearly every call to it, so the pair draws and behaves as
 * the wrapped one does. The wrapper registers itself as the wrapped drawable's callback, so the
 * child's invalidation and animation scheduling requests are re-issued through the wrapper's own
 * callback. Bounds, level, state, tint and filters are pushed down to the child. Most forwarding
 * methods use the field directly, so a non-null drawable must be set before they are called.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableWrapper extends Drawable implements Drawable.Callback {

  /**
   * The wrapped drawable, replaced only through setDrawable so that its callback link stays
   * correct.
   */
  private Drawable drawable;

  public DrawableWrapper(Drawable drawable) {
    setDrawable(drawable);
  }

  /**
   * Detaches the old drawable's callback before the swap so it can no longer invalidate or
   * schedule through this wrapper, then attaches the new one; passing null leaves the wrapper
   * holding nothing.
   */
  public void setDrawable(Drawable drawable) {
    if (this.drawable != null) {
      this.drawable.setCallback(null);
    }
    this.drawable = drawable;
    if (drawable != null) drawable.setCallback(this);
  }

  public Drawable getDrawable() {
    return drawable;
  }

  public void draw(Canvas canvas) {
    drawable.draw(canvas);
  }

  public int getChangingConfigurations() {
    return drawable.getChangingConfigurations();
  }

  public Drawable getCurrent() {
    return drawable.getCurrent();
  }

  public int getIntrinsicHeight() {
    return drawable.getIntrinsicHeight();
  }

  public int getIntrinsicWidth() {
    return drawable.getIntrinsicWidth();
  }

  public int getMinimumHeight() {
    return drawable.getMinimumHeight();
  }

  public int getMinimumWidth() {
    return drawable.getMinimumWidth();
  }

  public int getOpacity() {
    return drawable.getOpacity();
  }

  public boolean getPadding(Rect padding) {
    return drawable.getPadding(padding);
  }

  public int[] getState() {
    return drawable.getState();
  }

  public Region getTransparentRegion() {
    return drawable.getTransparentRegion();
  }

  /**
   * Ignores which drawable asked and invalidates the wrapper itself, so the host redraws the
   * wrapper that contains the child.
   */
  public void invalidateDrawable(Drawable who) {
    invalidateSelf();
  }

  public boolean isAutoMirrored() {
    return DrawableCompat.isAutoMirrored(drawable);
  }

  public boolean isStateful() {
    return drawable.isStateful();
  }

  public void jumpToCurrentState() {
    DrawableCompat.jumpToCurrentState(drawable);
  }

  /**
   * Keeps the child's bounds equal to the wrapper's, so the child draws into the same rectangle
   * the wrapper was given.
   */
  protected void onBoundsChange(Rect bounds) {
    drawable.setBounds(bounds);
  }

  protected boolean onLevelChange(int level) {
    return drawable.setLevel(level);
  }

  /**
   * Re-schedules the child's runnable under the wrapper, so timing requests reach whatever
   * callback the wrapper has.
   */
  public void scheduleDrawable(Drawable who, Runnable what, long when) {
    scheduleSelf(what, when);
  }

  public void setAlpha(int alpha) {
    drawable.setAlpha(alpha);
  }

  public void setAutoMirrored(boolean mirrored) {
    DrawableCompat.setAutoMirrored(drawable, mirrored);
  }

  public void setChangingConfigurations(int configs) {
    drawable.setChangingConfigurations(configs);
  }

  public void setColorFilter(ColorFilter cf) {
    drawable.setColorFilter(cf);
  }

  public void setDither(boolean dither) {
    drawable.setDither(dither);
  }

  public void setFilterBitmap(boolean filter) {
    drawable.setFilterBitmap(filter);
  }

  public void setHotspot(float x, float y) {
    DrawableCompat.setHotspot(drawable, x, y);
  }

  public void setHotspotBounds(int left, int top, int right, int bottom) {
    DrawableCompat.setHotspotBounds(drawable, left, top, right, bottom);
  }

  public boolean setState(int[] stateSet) {
    return drawable.setState(stateSet);
  }

  public void setTint(int tintColor) {
    DrawableCompat.setTint(drawable, tintColor);
  }

  public void setTintList(ColorStateList tint) {
    DrawableCompat.setTintList(drawable, tint);
  }

  public void setTintMode(PorterDuff.Mode tintMode) {
    DrawableCompat.setTintMode(drawable, tintMode);
  }

  public boolean setVisible(boolean visible, boolean restart) {
    return super.setVisible(visible, restart) || drawable.setVisible(visible, restart);
  }

  public void unscheduleDrawable(Drawable who, Runnable what) {
    unscheduleSelf(what);
  }
}
