/* Stand-in for androidx's FragmentHostCallbacks, under the short name the app's code uses: s is the FragmentManager. */
package androidx.fragment.app;

public final class o_2 {
    public final FragmentManager s;

    o_2(FragmentActivity activity) {
        s = new FragmentManager(activity);
    }
}
