package app.dialog;

import androidx.appcompat.app.AppCompatCallback;

/**
 * Hooks around a mode object; onWindowStartingSupportActionMode may return null for none. These
 * are the callbacks AppCompatDelegate.create takes.
 */
public interface ActionModeCallbacks extends AppCompatCallback {
}
