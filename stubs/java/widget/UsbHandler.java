/* Stand-in for appcompat's ActionMenuView.OnMenuItemClickListener: only the members the app's code names, for paths no job reaches. */
package widget;

public interface UsbHandler {
}
