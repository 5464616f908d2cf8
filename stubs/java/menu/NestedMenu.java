/* Stand-in for appcompat's SubMenuBuilder: only the members the app's code names, for paths no job reaches. */
package menu;

public class NestedMenu extends ErrorCountDownTimer {
    public ErrorCountDownTimer parentMenu;
    public UsbPermissionReceiver item;
}
