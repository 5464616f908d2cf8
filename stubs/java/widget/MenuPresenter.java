/* Stand-in for appcompat's BaseMenuPresenter: only the members the app's code names, for paths no job reaches. */
package widget;

import menu.ErrorCountDownTimer;
import menu.PresenterCallback;

public class MenuPresenter {
    public PresenterCallback callback;
    public ErrorCountDownTimer menu;
}
