/* Stand-in for appcompat's MenuItemImpl: only the members the app's code names, for paths no job reaches. */
package androidx.appcompat.view.menu;

import android.view.MenuItem;

public abstract class MenuItemImpl implements MenuItem {
}
