/* Stand-in for appcompat's SupportMenu: only the members the app's code names, for paths no job reaches. */
package androidx.core.internal.view;

import android.view.Menu;

public interface SupportMenu extends Menu {
}
