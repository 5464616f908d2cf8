/* Stand-in for appcompat's MenuBuilder.Callback: only the members the app's code names, for paths no job reaches. */
package menu;

import android.view.MenuItem;

public interface DongleListener {
    boolean onItemSelected(ErrorCountDownTimer menu, MenuItem item);

    void onModeChange(ErrorCountDownTimer menu);
}
