/* Stand-in for androidx.fragment.app.FragmentHostCallback: holds the activity's FragmentManager. */
package androidx.fragment.app;

public final class FragmentHostCallback {
    public final FragmentManager mFragmentManager;

    FragmentHostCallback(FragmentActivity activity) {
        mFragmentManager = new FragmentManager(activity);
    }
}
