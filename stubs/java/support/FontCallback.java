/* Stand-in for core's ResourcesCompat.FontCallback: only the members the app's code names, for paths no job reaches. */
package support;

import i.O_2;

public class FontCallback extends O_2 {
    public void onFailed() {
    }
}
