/*
 * Stand-in for androidx.fragment.app.FragmentActivity: an Activity whose FragmentManager (reached
 * as mFragments.mHost.mFragmentManager) resumes the fragment on screen with the activity and tears it down on destroy.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public final FragmentController mFragments = new FragmentController(this);
    boolean resumed;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        mFragments.mHost.mFragmentManager.resumeFragment();
    }

    /**
     * Fragments get no onPause here, where androidx's activity dispatches it to them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        mFragments.mHost.mFragmentManager.replace(null);
        super.onDestroy();
    }
}
