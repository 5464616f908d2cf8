/* Stand-in for androidx's AppCompatDelegate's AutoNightModeManager; only the members the app's code names, on paths no job reaches. */
package androidx.fragment.app;

public class f_2 {
    public void h() {
    }
}
