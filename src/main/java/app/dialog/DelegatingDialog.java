package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.R;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.KeyEventDispatcher;

/**
 * Dialog whose content, title, menus, view lookup and key dispatch all go through an
 * AppCompatDelegate. Callers use getDelegate() rather than the field.
 */
public class DelegatingDialog extends Dialog implements ActionModeCallbacks {

    private AppCompatDelegate delegate;

    /**
     * Routes KeyEventDispatcher back to the platform dispatch. Calling dispatchKeyEvent here
     * instead would recurse into the override below.
     */
    private final KeyEventDispatcher.Component keyEventCallback =
            new KeyEventDispatcher.Component() {
        @Override
        public boolean superDispatchKeyEvent(KeyEvent keyEvent) {
            return DelegatingDialog.this.superDispatchKeyEvent(keyEvent);
        }
    };

    public DelegatingDialog(Context context, int themeResId) {
        // The delegate works in the platform dialog's themed context, so both get the same resolved
        // theme, and 0 becomes the attribute's theme for both.
        super(context, resolveDialogTheme(context, themeResId));

        getDelegate().onCreate(null);
    }

    // A theme id of 0 falls back to the dialog theme attribute of the context's theme
    private static int resolveDialogTheme(Context context, int resid) {
        if (resid == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.dialogTheme, outValue, true);
            resid = outValue.resourceId;
        }
        return resid;
    }

    /**
     * @return The {@link AppCompatDelegate} being used by this dialog.
     */
    public AppCompatDelegate getDelegate() {
        // Created on the first call, which the constructor makes, so every later method finds a
        // non-null value.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, this);
        }
        return delegate;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final View decor = getWindow().getDecorView();
        return KeyEventDispatcher.dispatchKeyEvent(keyEventCallback, decor, this, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory runs before the platform onCreate and the delegate's onCreate after
        // it, the second time with the saved state.
        AppCompatDelegate dg = getDelegate();
        dg.installViewFactory();
        super.onCreate(savedInstanceState);
        dg.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes to both the platform dialog and the delegate so they show the same
        // text.
        super.setTitle(title);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // The id is resolved to a string first because the delegate takes the text itself.
        getDelegate().setTitle(getContext().getString(titleId));
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    /**
     * Only the key callback above calls this, to reach Dialog's default handling.
     */
    boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
    }

    /**
     * No mode is ever started here, and the two hooks above do nothing.
     */
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return getDelegate().requestWindowFeature(featureId);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        return getDelegate().findViewById(id);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }
}
