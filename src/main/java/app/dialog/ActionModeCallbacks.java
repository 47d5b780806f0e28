package app.dialog;

import g.b_2;

/**
 * Hooks around a mode object; startActionMode may return null for none.
 */
public interface ActionModeCallbacks {
    void onActionModeStarted(b_2 mode);

    void onActionModeFinished(b_2 mode);

    b_2 startActionMode(b_2.a_2 cb);
}
