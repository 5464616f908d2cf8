/* Stand-in for appcompat's MenuItemWrapperICS (a platform menu item here): only the members the app's code names, for paths no job reaches. */
package androidx.appcompat.view.menu;

import android.content.Context;

import androidx.core.internal.view.SupportMenuItem;

import com.android.internal.view.menu.ActionMenuItem;

public class MenuItemWrapperICS extends ActionMenuItem {
    public MenuItemWrapperICS(Context context, SupportMenuItem item) {
        // Copies id, order and title once, where appcompat's wrapper forwards each call.
        super(context, 0, item.getItemId(), 0, item.getOrder(), item.getTitle());
    }
}
