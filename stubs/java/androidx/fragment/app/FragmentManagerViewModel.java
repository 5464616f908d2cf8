/* Stand-in for androidx's FragmentManagerViewModel; only the members the app's code names, on paths no job reaches. */
package androidx.fragment.app;

public class FragmentManagerViewModel {
    public void removeRetainedFragment(Fragment fragment) {
    }
}
