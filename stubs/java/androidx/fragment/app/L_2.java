/* Stand-in for androidx's SpecialEffectsController.Operation; only the members the app's code names, on paths no job reaches. */
package androidx.fragment.app;

public class L_2 {
    public int a;
    public Fragment c;

    public void a() {
    }
}
