/* Stand-in for appcompat's Toolbar.ExpandedActionViewMenuPresenter: only the members the app's code names, for paths no job reaches. */
package i;

import h.o_2;

public class J0 {
    public o_2 c;
}
