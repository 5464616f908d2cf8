/* Stand-in for appcompat's MenuItemHoverListener: only the members the app's code names, for paths no job reaches. */
package widget;

import android.view.MenuItem;

import menu.ErrorCountDownTimer;
import menu.UsbPermissionReceiver;

public interface HoverListener {
    void onHoverEnter(ErrorCountDownTimer menu, UsbPermissionReceiver item);

    void onHoverExit(ErrorCountDownTimer menu, MenuItem item);
}
