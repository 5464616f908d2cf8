/* Stand-in for appcompat's MenuWrapperICS (a platform menu here): only the members the app's code names, for paths no job reaches. */
package androidx.appcompat.view.menu;

import android.content.Context;

import androidx.core.internal.view.SupportMenu;

import com.android.internal.view.menu.MenuBuilder;

public class MenuWrapperICS extends MenuBuilder {
    public MenuWrapperICS(Context context, SupportMenu menu) {
        // Ignores the menu, which appcompat's wrapper forwards to.
        super(context);
    }
}
