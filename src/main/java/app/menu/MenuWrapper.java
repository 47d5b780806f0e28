/*
 * Forwards every Menu call to the SupportMenu given at construction and keeps no state of its own
 * beyond that menu and a Context. Methods that return items or submenus pass the result through
 * wrapMenuItem or wrapSubMenu before handing it back. Methods that change groups, remove items,
 * close the menu or handle shortcuts return the wrapped menu's answer unchanged. A caller
 * therefore edits the support menu directly through this object, and anything it reads back
 * reflects the support menu's current contents.
 */
package app.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuWrapperFactory;
import androidx.core.internal.view.SupportMenu;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

/**
 * Adapts a SupportMenu to the platform Menu interface. Every call goes to the wrapped menu, and the
 * items and submenus it hands back are wrapped, so callers only ever see platform objects.
 */
class MenuWrapper implements Menu {

    /**
     * Handed to every item and submenu wrapper created here.
     */
    private final Context context;

    /**
     * Holds all items, so size, findItem and the removals act on it directly.
     */
    private final SupportMenu wrapped;

    MenuWrapper(Context context, SupportMenu wrapped) {
        this.context = context;
        this.wrapped = wrapped;
    }

    /**
     * Support items get a platform wrapper; anything else, null included, is returned as it is.
     */
    MenuItem wrapMenuItem(MenuItem item) {
        // The instanceof test is false for null, so a missing item comes back as null rather than
        // as a wrapper.
        if (item instanceof SupportMenuItem) {
            return MenuWrapperFactory.wrapSupportMenuItem(context, (SupportMenuItem) item);
        }
        return item;
    }

    /**
     * A new SubMenuWrapper is built on each call, so wrapping the same support submenu twice gives
     * two distinct objects; a submenu that is not a support one, or null, is returned as it is.
     */
    private SubMenu wrapSubMenu(SubMenu subMenu) {
        if (subMenu instanceof SupportSubMenu) {
            return new SubMenuWrapper(context, (SupportSubMenu) subMenu);
        }
        return subMenu;
    }

    @Override
    public MenuItem add(CharSequence title) {
        return wrapMenuItem(wrapped.add(title));
    }

    @Override
    public MenuItem add(int titleRes) {
        return wrapMenuItem(wrapped.add(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return wrapMenuItem(wrapped.add(groupId, itemId, order, title));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return wrapMenuItem(wrapped.add(groupId, itemId, order, titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return wrapSubMenu(wrapped.addSubMenu(title));
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return wrapSubMenu(wrapped.addSubMenu(titleRes));
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return wrapSubMenu(wrapped.addSubMenu(groupId, itemId, order, title));
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return wrapSubMenu(wrapped.addSubMenu(groupId, itemId, order, titleRes));
    }

    /**
     * The wrapped menu fills a scratch array, whose items are wrapped into the caller's array.
     */
    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
            Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        // The scratch array has the caller's length, so the wrapped menu writes its support items
        // there at the same positions; when the caller passes null, null is passed on and nothing
        // is copied back. For example, a caller array of length 3 gives a scratch array of length
        // 3, and each of its slots is wrapped into the same slot of the caller's array.
        final MenuItem[] items =
                outSpecificItems != null ? new MenuItem[outSpecificItems.length] : null;
        final int result = wrapped.addIntentOptions(groupId, itemId, order, caller, specifics,
                intent, flags, items);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // Every slot is written, so a slot the wrapped menu left null becomes null in the
                // caller's array even if it held something before.
                outSpecificItems[i] = wrapMenuItem(items[i]);
            }
        }
        // The count returned by the wrapped menu is passed back as it is.
        return result;
    }

    @Override
    public void removeItem(int id) {
        wrapped.removeItem(id);
    }

    @Override
    public void removeGroup(int groupId) {
        wrapped.removeGroup(groupId);
    }

    @Override
    public void clear() {
        wrapped.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        wrapped.setGroupCheckable(group, checkable, exclusive);
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        wrapped.setGroupVisible(group, visible);
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        wrapped.setGroupEnabled(group, enabled);
    }

    @Override
    public boolean hasVisibleItems() {
        return wrapped.hasVisibleItems();
    }

    @Override
    public MenuItem findItem(int id) {
        // A null from the wrapped menu, when no item has this id, stays null.
        return wrapMenuItem(wrapped.findItem(id));
    }

    @Override
    public int size() {
        return wrapped.size();
    }

    @Override
    public MenuItem getItem(int index) {
        return wrapMenuItem(wrapped.getItem(index));
    }

    @Override
    public void close() {
        wrapped.close();
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return wrapped.performShortcut(keyCode, event, flags);
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return wrapped.isShortcutKey(keyCode, event);
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return wrapped.performIdentifierAction(id, flags);
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        wrapped.setQwertyMode(isQwerty);
    }
}
