/* Stand-in for androidx's BackStackRecord (a FragmentTransaction): f = replace in the screen's container, b = commit. */
package androidx.fragment.app;

public final class a_2 {
    /** The fragment container of the settings screen (R.id.main_screen_layout). */
    static final int CONTAINER = 2131296396;
    final FragmentManager manager;
    Fragment fragment;

    public a_2(FragmentManager manager) {
        this.manager = manager;
    }

    public a_2 f(Fragment fragment, String tag) {
        this.fragment = fragment;
        return this;
    }

    public int b() {
        manager.replace(fragment);
        return 0;
    }
}
