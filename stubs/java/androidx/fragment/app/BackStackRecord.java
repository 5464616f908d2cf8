/* Stand-in for androidx.fragment.app.BackStackRecord (a FragmentTransaction): replace in the screen's container, then commit. */
package androidx.fragment.app;

public final class BackStackRecord {
    /** The fragment container of the settings screen. */
    static final int CONTAINER = com.pridalia.finkiosk.R.id.main_screen_layout;
    final FragmentManager manager;
    Fragment fragment;

    public BackStackRecord(FragmentManager manager) {
        this.manager = manager;
    }

    public BackStackRecord replace(Fragment fragment, String tag) {
        this.fragment = fragment;
        return this;
    }

    /**
     * Runs the replace at once and ignores the tag, where androidx schedules the commit.
     */
    public int commit() {
        manager.replace(fragment);
        return 0;
    }
}
