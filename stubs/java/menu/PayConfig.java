/* Stand-in for appcompat's CascadingMenuPopup: only the members the app's code names, for paths no job reaches. */
package menu;

import android.os.Handler;

import java.util.ArrayList;

public class PayConfig {
    public Handler handler;
    public ArrayList<MenuEntry> entries = new ArrayList<>();
}
