/* Stand-in for appcompat's CascadingMenuPopup hover runnable: only the members the app's code names, for paths no job reaches. */
package menu;

import app.utils.ContentHolder;

public class DelayedItemAction implements Runnable {
    final MenuEntry next;

    public DelayedItemAction(ContentHolder owner, MenuEntry next, UsbPermissionReceiver item, ErrorCountDownTimer menu) {
        this.next = next;
    }

    @Override
    public void run() {
        // Only closes; appcompat may also perform the item.
        if (next != null) {
            next.menu.close(false);
        }
    }
}
