/*
 * Picks one child drawable for the current view state by keeping one state spec per child and
 * selecting the first child whose spec matches. Specs are arrays of attribute ids, positive when
 * the state is required and negative when it must be absent. They are stored in a StateListState
 * beside the container's children and searched on each state change and after a theme is applied.
 */
package app.drawable;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

@SuppressLint("RestrictedAPI") class StateListDrawable extends DrawableContainer {

  private StateListState stateListState;

  private boolean mutated;

  StateListDrawable(StateListState state, Resources res) {
    setConstantState(new StateListState(state, this, res));
    onStateChange(getState());
  }

  @Override
  public void applyTheme(Resources.Theme t) {
    super.applyTheme(t);
    onStateChange(getState());
  }

  @Override void setConstantState(DrawableContainerState state) {
    super.setConstantState(state);
    if (state instanceof StateListDrawable.StateListState) {
      stateListState = (StateListState) state;
    }
  }

  /**
   * Turns each boolean state attribute into its id, negated when false, and skips attributes with
   * no resource id as well as the id and drawable attributes. For example, state_pressed=true and
   * state_enabled=false yield [pressed, -enabled], trimmed to the j filled entries.
   */
  int[] parseStateSet(AttributeSet attrs) {
    int j = 0;
    final int count = attrs.getAttributeCount();
    int[] states = new int[count];
    for (int i = 0; i < count; i++) {
      final int attrResId = attrs.getAttributeNameResource(i);
      switch (attrResId) {
        case 0:
          break;
        case android.R.attr.id:
        case android.R.attr.drawable:
          break; // these attributes are not states
        default:
          states[j++] = attrs.getAttributeBooleanValue(i, false) ? attrResId : -attrResId;
          break;
      }
    }
    states = StateSet.trimStateSet(states, j);
    return states;
  }

  @Override
  public Drawable mutate() {
    // Runs only once, and only when the base mutate returns this drawable; the copy constructor
    // shares stateSets with the original, so they are cloned here before this drawable can change
    // them.
    if (!mutated && super.mutate() == this) {
      stateListState.mutate();
      mutated = true;
    }
    return this;
  }

  @Override protected boolean onStateChange(int[] stateSet) {
    boolean changed = super.onStateChange(stateSet);
    int stateIndex = stateListState.findStateIndex(stateSet);
    // When no spec matches, the search is repeated with the wildcard state; if that also fails, -1
    // is passed on.
    if (stateIndex < 0) stateIndex = stateListState.findStateIndex(StateSet.WILD_CARD);
    // selectDrawable is evaluated first, so the selection is always updated; the result is true if
    // either the base or the selection reported a change.
    return selectDrawable(stateIndex) || changed;
  }

  StateListDrawable(StateListState state) {
    if (state != null) setConstantState(state);
  }

  @Override public boolean isStateful() {
    return true;
  }

  @Override StateListState createConstantState() {
    return new StateListState(stateListState, this, null);
  }

  static class StateListState extends DrawableContainer.DrawableContainerState {

    int[][] stateSets;

    StateListState(StateListState orig, StateListDrawable owner,
        Resources res) {
      super(orig, owner, res);

      if (orig != null) {
        this.stateSets = orig.stateSets;
      } else {
        this.stateSets = new int[getCapacity()][];
      }
    }

    /**
     * Scans only the first getChildCount entries in insertion order and returns the first match,
     * so children added earlier take priority over later, broader specs.
     */
    int findStateIndex(int[] stateSet) {
      final int[][] stateSets = this.stateSets;
      final int N = getChildCount();
      for (int i = 0; i < N; i++) {
        if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
          return i;
        }
      }
      return -1;
    }

    @Override public Drawable newDrawable() {
      return new StateListDrawable(this, null);
    }

    @Override public void growArray(int oldSize, int newSize) {
      super.growArray(oldSize, newSize);
      final int[][] newStateSets = new int[newSize][];
      System.arraycopy(stateSets, 0, newStateSets, 0, oldSize);
      stateSets = newStateSets;
    }

    @Override void mutate() {
      final int[][] stateSets = this.stateSets;
      final int[][] newStateSets = new int[stateSets.length][];
      for (int i = stateSets.length - 1; i >= 0; i--) {
        newStateSets[i] = stateSets[i] != null ? stateSets[i].clone() : null;
      }
      this.stateSets = newStateSets;
    }

    int addStateSet(int[] stateSet, Drawable drawable) {
      final int pos = addChild(drawable);
      stateSets[pos] = stateSet;
      return pos;
    }

    @Override
    public Drawable newDrawable(Resources res) {
      return new StateListDrawable(this, res);
    }
  }
}
