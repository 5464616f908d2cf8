/* Stand-in for androidx's FragmentStateManager; only the members the app's code names, on paths no job reaches. */
package androidx.fragment.app;

public class FragmentStateManager {
    public Fragment mFragment;
}
