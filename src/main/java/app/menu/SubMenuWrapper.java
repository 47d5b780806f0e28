package app.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.internal.view.SupportSubMenu;

/**
 * Adapts a SupportSubMenu to the platform SubMenu interface. Every setter forwards to the wrapped
 * submenu and returns this wrapper, so chained calls stay on the platform type.
 */
class SubMenuWrapper extends MenuWrapper implements SubMenu {

    private final SupportSubMenu wrapped;

    /**
     * The same object is handed to the menu wrapper and kept here, so item and header calls act on
     * one submenu.
     */
    SubMenuWrapper(Context context, SupportSubMenu wrapped) {
        super(context, wrapped);
        this.wrapped = wrapped;
    }

    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        wrapped.setHeaderIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        wrapped.setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public SubMenu setIcon(int iconRes) {
        wrapped.setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        wrapped.setHeaderIcon(icon);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        wrapped.setHeaderTitle(title);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        wrapped.setIcon(icon);
        return this;
    }

    @Override
    public void clearHeader() {
        wrapped.clearHeader();
    }

    @Override
    public MenuItem getItem() {
        // The item is wrapped again instead of returned raw, so callers only ever see platform
        // MenuItem objects.
        return wrapMenuItem(wrapped.getItem());
    }

    @Override
    public SubMenu setHeaderView(View view) {
        wrapped.setHeaderView(view);
        return this;
    }
}
