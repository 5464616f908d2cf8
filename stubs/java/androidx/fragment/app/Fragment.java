/*
 * Stand-in for androidx.fragment.app.Fragment (androidx is not served here): only the members this
 * app calls, under the short names its code uses. k = onCreate, l = onCreateView, p = onResume,
 * n = onDestroyView, m = onDestroy; FragmentManager drives them.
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
    public boolean D;
    /** The view returned by l. */
    public View F;
    public boolean mAdded;
    public boolean mRetainInstance;
    public String mWho = java.util.UUID.randomUUID().toString();
    public FragmentManager mChildFragmentManager;
    FragmentActivity host;

    public void k(Bundle savedInstanceState) {
        D = true;
    }

    public View l(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public void m() {
        D = true;
    }

    public void n() {
        D = true;
    }

    public void p() {
        D = true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        D = true;
    }

    /** The host activity. */
    public final FragmentActivity c() {
        return host;
    }

    /** The host activity as a Context, so dialogs can be built on it. */
    public final Context e() {
        return host;
    }

    public final Resources h() {
        return host.getResources();
    }

    /** True while this fragment is in its container. */
    public final boolean i() {
        return mAdded;
    }
}
