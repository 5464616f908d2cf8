/* Stand-in for appcompat's MenuItemImpl: only the members the app's code names, for paths no job reaches. */
package menu;

public class UsbPermissionReceiver {
}
