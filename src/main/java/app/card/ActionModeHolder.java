package app.card;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import app.utils.ByteUtils;

import h.B_2;
import h.t;

import java.util.ArrayList;

/**
 * Fields are typed Object and cast where used. A value of the wrong type fails with
 * ClassCastException at that use.
 */
public final class ActionModeHolder {
    public Object context; public Object callback; public Object items;
    public Object menuMap;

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
     * Returns the wrapper already made for this exact mode instance, else creates and keeps one.
     * The list only grows here.
     */
    public g.e_2 getWrapper(g.a_2 a) {
        ArrayList<g.e_2> list = (ArrayList<g.e_2>)items;
        int count = list.size();
        for (int i = 0; i < count; i++) {
            g.e_2 wrapper = list.get(i);
            if (wrapper != null && wrapper.b == a) {
                return wrapper;
            }
        }
        g.e_2 wrapper = new g.e_2((Context)context, a);
        list.add(wrapper);
        return wrapper;
    }

    public boolean onActionItemClicked2(g.a_2 mode, MenuItem item) {
        return ((ActionMode.Callback)callback).onActionItemClicked(getWrapper(mode), new t((Context)context, (x.a_2)item));
    }

    public boolean onCreateActionMode(g.a_2 mode, Menu menu) {
        ActionMode.Callback hCallback = (ActionMode.Callback)callback;
        g.e_2 cb = getWrapper(mode);
        l.k_2 menuMap = (l.k_2)this.menuMap;
        // Wrapped menus are cached per menu instance, so repeated calls reuse one wrapper.
        Menu menu1 = (Menu)menuMap.getOrDefault(menu, null);
        if (menu1 == null) {
            menu1 = new B_2((Context)context, (h.m_2)menu);
            menuMap.put(menu, menu1);
        }
        return hCallback.onCreateActionMode(cb, menu1);
    }
}
