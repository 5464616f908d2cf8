/* Stand-in for appcompat's ActionMode: only the members the app's code names, for paths no job reaches. */
package g;

public abstract class a_2 {
    public abstract void b();
}
