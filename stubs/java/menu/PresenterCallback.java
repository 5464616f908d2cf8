/* Stand-in for appcompat's MenuPresenter.Callback: only the members the app's code names, for paths no job reaches. */
package menu;

public interface PresenterCallback {
    void onCloseMenu(ErrorCountDownTimer menu, boolean allMenusAreClosing);

    boolean onOpenSubMenu(ErrorCountDownTimer menu);
}
