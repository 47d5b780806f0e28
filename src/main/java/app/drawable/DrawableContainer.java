package app.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Keeps its children in a DrawableContainerState and shows one of them at a time: only the selected
 * child is drawn, and it gets the container's bounds, state, visibility, alpha and color filter.
 */
abstract class DrawableContainer extends Drawable implements Drawable.Callback {

  private DrawableContainerState containerState;

  /** The shown child, or null while none is selected. */
  private Drawable current;

  private int currentIndex = -1;

  /** Alpha and filter reach a child only once set here; until then each child keeps its own. */
  private boolean hasAlpha;

  private int alpha;

  private boolean hasColorFilter;

  private ColorFilter colorFilter;

  private boolean mutated;

  @Override
  public void draw(Canvas canvas) {
    if (current != null) current.draw(canvas);
  }

  @Override
  public boolean getPadding(Rect padding) {
    return current != null ? current.getPadding(padding) : super.getPadding(padding);
  }

  @Override
  public void setAlpha(int alpha) {
    hasAlpha = true;
    this.alpha = alpha;
    if (current != null) current.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    hasColorFilter = true;
    this.colorFilter = colorFilter;
    if (current != null) current.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    return current != null ? current.getOpacity() : PixelFormat.TRANSPARENT;
  }

  @Override
  public int getIntrinsicWidth() {
    return current != null ? current.getIntrinsicWidth() : -1;
  }

  @Override
  public int getIntrinsicHeight() {
    return current != null ? current.getIntrinsicHeight() : -1;
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    if (current != null) current.setBounds(bounds);
  }

  @Override
  protected boolean onStateChange(int[] state) {
    return current != null && current.setState(state);
  }

  @Override
  public boolean setVisible(boolean visible, boolean restart) {
    final boolean changed = super.setVisible(visible, restart);
    if (current != null) current.setVisible(visible, restart);
    return changed;
  }

  /**
   * Every child that can take the theme gets it, shown or not.
   */
  @Override
  public void applyTheme(Resources.Theme theme) {
    super.applyTheme(theme);
    for (int i = 0; i < containerState.getChildCount(); i++) {
      final Drawable child = containerState.getChild(i);
      if (child.canApplyTheme()) child.applyTheme(theme);
    }
  }

  /**
   * Redraws and animation frames are taken from the shown child only; a hidden or dropped child
   * may still withdraw what it scheduled.
   */
  @Override
  public void invalidateDrawable(Drawable who) {
    if (who == current) invalidateSelf();
  }

  @Override
  public void scheduleDrawable(Drawable who, Runnable what, long when) {
    if (who == current) scheduleSelf(what, when);
  }

  @Override
  public void unscheduleDrawable(Drawable who, Runnable what) {
    unscheduleSelf(what);
  }

  /**
   * Shows the child at index and hides the one shown before; an index with no child shows none.
   * Returns false when that index is already shown.
   */
  boolean selectDrawable(int index) {
    if (index == currentIndex) return false;
    if (current != null) current.setVisible(false, false);
    if (index >= 0 && index < containerState.getChildCount()) {
      currentIndex = index;
      current = containerState.getChild(index);
      show(current);
    } else {
      currentIndex = -1;
      current = null;
    }
    invalidateSelf();
    return true;
  }

  private void show(Drawable child) {
    child.setCallback(this);
    if (hasAlpha) child.setAlpha(alpha);
    if (hasColorFilter) child.setColorFilter(colorFilter);
    child.setVisible(isVisible(), true);
    child.setState(getState());
    child.setBounds(getBounds());
  }

  /**
   * Takes the children of state; the index shown before now shows that state's child.
   */
  void setConstantState(DrawableContainerState state) {
    containerState = state;
    if (currentIndex >= 0) {
      current = state.getChild(currentIndex);
      show(current);
    }
  }

  /**
   * A copy of this container's state, owned by this container.
   */
  abstract DrawableContainerState createConstantState();

  /**
   * Null while a child has no constant state, as a new drawable could not get its own copy of it.
   */
  @Override
  public ConstantState getConstantState() {
    for (int i = 0; i < containerState.getChildCount(); i++) {
      if (containerState.getChild(i).getConstantState() == null) return null;
    }
    return containerState;
  }

  /**
   * The first time, moves onto a copy of the state whose children are mutated too, so later
   * changes reach no other drawable built from the old state.
   */
  @Override
  public Drawable mutate() {
    if (!mutated && super.mutate() == this) {
      final DrawableContainerState copy = createConstantState();
      for (int i = 0; i < copy.getChildCount(); i++) {
        copy.getChild(i).mutate();
      }
      setConstantState(copy);
      mutated = true;
    }
    return this;
  }

  /**
   * The children, in the order they were added, shared by every container built from this state.
   */
  abstract static class DrawableContainerState extends ConstantState {

    private final DrawableContainer owner;

    private Drawable[] children;

    private int childCount;

    /**
     * With orig, copies its children for owner, each through its own constant state (loaded with
     * res) where it has one and as the same object where not; without, starts empty with room for
     * 10.
     */
    DrawableContainerState(DrawableContainerState orig, DrawableContainer owner, Resources res) {
      this.owner = owner;
      if (orig != null) {
        children = new Drawable[orig.children.length];
        childCount = orig.childCount;
        for (int i = 0; i < childCount; i++) {
          final ConstantState cs = orig.children[i].getConstantState();
          children[i] = cs != null ? cs.newDrawable(res) : orig.children[i];
          adopt(children[i]);
        }
      } else {
        children = new Drawable[10];
      }
    }

    /** A child stays hidden until selected and reports to the owner. */
    private void adopt(Drawable child) {
      child.setVisible(false, true);
      child.setCallback(owner);
    }

    /**
     * Appends drawable, growing the arrays by 10 when full, and returns its index.
     */
    int addChild(Drawable drawable) {
      if (childCount == children.length) growArray(childCount, childCount + 10);
      adopt(drawable);
      children[childCount] = drawable;
      return childCount++;
    }

    /**
     * Moves the first oldSize children into an array of newSize; subclasses grow their own
     * per-child arrays alongside.
     */
    public void growArray(int oldSize, int newSize) {
      final Drawable[] newChildren = new Drawable[newSize];
      System.arraycopy(children, 0, newChildren, 0, oldSize);
      children = newChildren;
    }

    int getCapacity() {
      return children.length;
    }

    int getChildCount() {
      return childCount;
    }

    Drawable getChild(int index) {
      return children[index];
    }

    /**
     * Copies what a subclass state still shares with the state it was copied from. The container
     * mutates the children itself.
     */
    abstract void mutate();

    @Override
    public int getChangingConfigurations() {
      int configs = 0;
      for (int i = 0; i < childCount; i++) {
        configs |= children[i].getChangingConfigurations();
      }
      return configs;
    }
  }
}
