/* Stand-in for core's SupportMenuItem: only the members the app's code names, for paths no job reaches. */
package androidx.core.internal.view;

import android.view.MenuItem;

public interface SupportMenuItem extends MenuItem {
}
