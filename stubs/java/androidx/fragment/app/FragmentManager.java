/*
 * Stand-in for androidx.fragment.app.FragmentManager: one container, one fragment at a time, as
 * the settings screen uses it.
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

    public Fragment findFragmentById(int containerId) {
        return containerId == BackStackRecord.CONTAINER ? added : null;
    }

    public void E() {
    }

    /** Tears down the fragment in the container and puts the new one (if any) there. */
    void replace(Fragment fragment) {
        if (fragment == added) {
            return;
        }
        ViewGroup container = host.findViewById(BackStackRecord.CONTAINER);
        Fragment old = added;
        added = null;
        if (old != null) {
            // Only these two callbacks run, where androidx also pauses, stops and detaches the
            // fragment.
            old.onDestroyView();
            old.onDestroy();
            if (old.mView != null && container != null) {
                container.removeView(old.mView);
            }
            old.mView = null;
            old.mAdded = false;
        }
        if (fragment == null) {
            return;
        }
        added = fragment;
        fragment.host = host;
        fragment.mAdded = true;
        fragment.mCalled = false;
        // No onAttach, onViewCreated or onStart runs, where androidx calls them in this sequence.
        fragment.onCreate(null);
        fragment.mView = fragment.onCreateView(host.getLayoutInflater(), container);
        if (fragment.mView != null && container != null) {
            container.addView(fragment.mView);
        }
        if (host.resumed) {
            fragment.onResume();
        }
    }

    void resumeFragment() {
        if (added != null) {
            added.onResume();
        }
    }
}
