/* Stand-in for appcompat's MenuItemImpl: only the members the app's code names, for paths no job reaches. */
package h;

import android.view.MenuItem;

public abstract class o_2 implements MenuItem {
}
