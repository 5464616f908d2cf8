/* Stand-in for appcompat's MenuItemWrapperICS (a platform menu item here): only the members the app's code names, for paths no job reaches. */
package h;

import android.content.Context;

import com.android.internal.view.menu.ActionMenuItem;

public class t extends ActionMenuItem {
    public t(Context context, x.a_2 item) {
        super(context, 0, item.getItemId(), 0, item.getOrder(), item.getTitle());
    }
}
