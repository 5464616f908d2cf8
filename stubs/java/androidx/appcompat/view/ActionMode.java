/* Stand-in for appcompat's ActionMode: only the members the app's code names, for paths no job reaches. */
package androidx.appcompat.view;

public abstract class ActionMode {
    public abstract void finish();
}
