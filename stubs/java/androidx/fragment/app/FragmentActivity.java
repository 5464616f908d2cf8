/*
 * Stand-in for androidx.fragment.app.FragmentActivity: an Activity whose FragmentManager (reached
 * as i_3.c.s) resumes the fragment on screen with the activity and tears it down on destroy.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public final FragmentController i_3 = new FragmentController(this);
    boolean resumed;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        i_3.c.s.resumeFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        i_3.c.s.replace(null);
        super.onDestroy();
    }
}
