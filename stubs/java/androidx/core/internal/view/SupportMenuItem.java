/* Stand-in for core's SupportMenuItem: only the members the app's code names, for paths no job reaches. */
package x;

import android.view.MenuItem;

public interface a_2 extends MenuItem {
}
