package app.dialog;

import a.a_2;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.d_2;
import androidx.core.view.k_2;

import g.b_2;

/**
 * Dialog whose content, title, menus, view lookup and key dispatch all go through a d_2 object.
 * Callers use getDelegate() rather than the field.
 */
public class DelegatingDialog extends Dialog implements ActionModeCallbacks {

    private d_2 delegate;

    /**
     * Routes k_2 back to the platform dispatch. Calling dispatchKeyEvent here instead would
     * recurse into the override below.
     */
    private final k_2.a_2 keyEventCallback = new k_2.a_2() {
        @Override
        public boolean e(KeyEvent keyEvent) {
            return DelegatingDialog.this.superDispatchKeyEvent(keyEvent);
        }
    };

    public DelegatingDialog(Context context, int themeResId) {
        // The platform dialog and the d_2 object get the same resolved theme, so 0 becomes the
        // attribute's theme for both.
        super(context, resolveDialogTheme(context, themeResId));

        final d_2 superDelegate = getDelegate();
        superDelegate.C(resolveDialogTheme(context, themeResId));
        superDelegate.q(null);
    }

    // A theme id of 0 falls back to the dialog theme attribute of the context's theme
    private static int resolveDialogTheme(Context context, int resid) {
        if (resid == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(a_2.y, outValue, true);
            resid = outValue.resourceId;
        }
        return resid;
    }

    /**
     * @return The {@link d_2} being used by this dialog.
     */
    public d_2 getDelegate() {
        // Created on the first call, which the constructor makes, so every later method finds a
        // non-null value.
        if (delegate == null) {
            delegate = d_2.f(this, this);
        }
        return delegate;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final View decor = getWindow().getDecorView();
        return k_2.e(keyEventCallback, decor, this, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // l runs before the platform onCreate and q after it, the second time with the saved
        // state.
        d_2 dg = getDelegate();
        dg.l();
        super.onCreate(savedInstanceState);
        dg.q(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().w();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().z(layoutResID);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes to both the platform dialog and the d_2 object so they show the same
        // text.
        super.setTitle(title);
        getDelegate().D(title);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().A(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().B(view, params);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // The id is resolved to a string first because D takes the text itself.
        getDelegate().D(getContext().getString(titleId));
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().c(view, params);
    }

    /**
     * Only the key callback above calls this, to reach Dialog's default handling.
     */
    boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActionModeStarted(b_2 mode) {
    }

    @Override
    public void onActionModeFinished(b_2 mode) {
    }

    /**
     * No mode is ever started here, and the two hooks above do nothing.
     */
    @Override
    public b_2 startActionMode(b_2.a_2 callback) {
        return null;
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return getDelegate().y(featureId);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        return getDelegate().g(id);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().m();
    }
}
