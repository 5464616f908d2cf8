/*
 * Stand-in for androidx.fragment.app.FragmentManager: one container, one fragment at a time, as
 * the settings screen uses it. u(id) is findFragmentById.
 */
package androidx.fragment.app;

import android.util.Log;
import android.view.ViewGroup;

import com.pridalia.finkiosk.modules.ModuleHolder;

public class FragmentManager {
    public ModuleHolder mFragmentStore;
    final FragmentActivity host;
    Fragment added;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public static boolean isLoggingEnabled(int level) {
        return Log.isLoggable("FragmentManager", level);
    }

    public Fragment u(int containerId) {
        return containerId == a_2.CONTAINER ? added : null;
    }

    public void E() {
    }

    /** Tears down the fragment in the container and puts the new one (if any) there. */
    void replace(Fragment fragment) {
        if (fragment == added) {
            return;
        }
        ViewGroup container = host.findViewById(a_2.CONTAINER);
        Fragment old = added;
        added = null;
        if (old != null) {
            old.n();
            old.m();
            if (old.F != null && container != null) {
                container.removeView(old.F);
            }
            old.F = null;
            old.mAdded = false;
        }
        if (fragment == null) {
            return;
        }
        added = fragment;
        fragment.host = host;
        fragment.mAdded = true;
        fragment.D = false;
        fragment.k(null);
        fragment.F = fragment.l(host.getLayoutInflater(), container);
        if (fragment.F != null && container != null) {
            container.addView(fragment.F);
        }
        if (host.resumed) {
            fragment.p();
        }
    }

    void resumeFragment() {
        if (added != null) {
            added.p();
        }
    }
}
