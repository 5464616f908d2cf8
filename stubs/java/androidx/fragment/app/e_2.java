/* Stand-in for androidx's DefaultSpecialEffectsController.AnimationInfo; only the members the app's code names, on paths no job reaches. */
package androidx.fragment.app;

public class e_2 {
    public void d() {
    }
}
