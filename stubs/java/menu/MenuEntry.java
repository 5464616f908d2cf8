/* Stand-in for appcompat's CascadingMenuPopup.CascadingMenuInfo: only the members the app's code names, for paths no job reaches. */
package menu;

public class MenuEntry {
    public ErrorCountDownTimer menu;
}
