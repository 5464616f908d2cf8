/* Stand-in for androidx.fragment.app.FragmentController: holds the host callbacks. */
package androidx.fragment.app;

public final class FragmentController {
    public final FragmentHostCallback mHost;

    FragmentController(FragmentActivity activity) {
        mHost = new FragmentHostCallback(activity);
    }
}
