/*
 * Stand-in for androidx.fragment.app.Fragment (androidx is not served here): only the members this
 * app calls. onCreateView takes no saved state; FragmentManager drives the callbacks.
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    /** Set by every callback, as the "super was called" flag. */
    public boolean mCalled;
    /** The view returned by onCreateView. */
    public View mView;
    public boolean mAdded;
    public boolean mRetainInstance;
    public String mWho = java.util.UUID.randomUUID().toString();
    public FragmentManager mChildFragmentManager;
    FragmentActivity host;

    public void onCreate(Bundle savedInstanceState) {
        mCalled = true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public void onDestroy() {
        mCalled = true;
    }

    public void onDestroyView() {
        mCalled = true;
    }

    public void onResume() {
        mCalled = true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mCalled = true;
    }

    /** The host activity. */
    public final FragmentActivity getActivity() {
        return host;
    }

    /** The host activity as a Context, so dialogs can be built on it. */
    public final Context requireContext() {
        // Gives null while unattached, where androidx throws IllegalStateException.
        return host;
    }

    public final Resources getResources() {
        // Throws NullPointerException while unattached, where androidx throws
        // IllegalStateException.
        return host.getResources();
    }

    /** True while this fragment is in its container. */
    public final boolean isAdded() {
        return mAdded;
    }
}
