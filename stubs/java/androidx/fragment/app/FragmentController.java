/* Stand-in for androidx.fragment.app.FragmentController: holds the host callbacks as c. */
package androidx.fragment.app;

public final class FragmentController {
    public final o_2 c;

    FragmentController(FragmentActivity activity) {
        c = new o_2(activity);
    }
}
