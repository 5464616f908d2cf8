/* Stand-in for androidx's DefaultSpecialEffectsController; only the members the app's code names, on paths no job reaches. */
package androidx.fragment.app;

public class h_2 {

}
