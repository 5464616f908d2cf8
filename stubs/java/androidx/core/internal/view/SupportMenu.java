/* Stand-in for appcompat's SupportMenu: only the members the app's code names, for paths no job reaches. */
package h;

import android.view.Menu;

public interface m_2 extends Menu {
}
