/*
 * Adapts appcompat action-mode callbacks to a platform ActionMode.Callback by wrapping each
 * appcompat mode, menu and item before forwarding them. The fields are typed as Object and cast at
 * each use, so callers must set context to a Context, callback to an ActionMode.Callback, items to
 * an ArrayList of wrappers and menuMap to a SimpleArrayMap before calling the forwarding methods.
 */
package app.card;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import app.utils.ByteUtils;

import androidx.appcompat.view.SupportActionModeWrapper;
import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenu;
import androidx.core.internal.view.SupportMenuItem;

import java.util.ArrayList;

public final class ActionModeHolder {
    public Object context; public Object callback; public Object items;
    public Object menuMap;

    /**
     * Drops callback and context; items and menuMap are only cleaned when they hold a
     * PaymentMessage or a byte array, and otherwise stay referenced.
     */
    public void release() {
        callback = null;
        context = null;
        // In the action-mode role items is the wrapper list and menuMap the menu map.
        if(items instanceof PaymentMessage) {
            ((PaymentMessage)items).releaseFields();
        }
        if(menuMap instanceof byte[]) {
            ByteUtils.wipe((byte[])menuMap);
        }
    }

    /**
     * Finds a wrapper by reference identity with the appcompat mode, skipping null slots; on a
     * miss it creates one and appends it, so later calls for the same mode reuse it and the list
     * only grows here.
     */
    public SupportActionModeWrapper getWrapper(androidx.appcompat.view.ActionMode a) {
        ArrayList<SupportActionModeWrapper> list = (ArrayList<SupportActionModeWrapper>)items;
        int count = list.size();
        for (int i = 0; i < count; i++) {
            SupportActionModeWrapper wrapper = list.get(i);
            if (wrapper != null && wrapper.mWrappedObject == a) {
                return wrapper;
            }
        }
        SupportActionModeWrapper wrapper = new SupportActionModeWrapper((Context)context, a);
        list.add(wrapper);
        return wrapper;
    }

    public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
        // The item wrapper is built anew on each click, while menu wrappers are cached in
        // onCreateActionMode.
        return ((ActionMode.Callback)callback).onActionItemClicked(getWrapper(mode), new MenuItemWrapperICS((Context)context, (SupportMenuItem)item));
    }

    public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
        ActionMode.Callback hCallback = (ActionMode.Callback)callback;
        SupportActionModeWrapper cb = getWrapper(mode);
        SimpleArrayMap<Menu, Menu> menuMap = (SimpleArrayMap<Menu, Menu>)this.menuMap;
        // Keyed by the appcompat menu instance, so repeated creation of the same menu reuses one
        // wrapper.
        Menu menu1 = menuMap.getOrDefault(menu, null);
        if (menu1 == null) {
            menu1 = new MenuWrapperICS((Context)context, (SupportMenu)menu);
            menuMap.put(menu, menu1);
        }
        return hCallback.onCreateActionMode(cb, menu1);
    }
}
