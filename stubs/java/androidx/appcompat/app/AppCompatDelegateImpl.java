/* Stand-in for appcompat's AppCompatDelegateImpl: only the AutoNightModeManager members the app's code names, on paths no job reaches. */
package androidx.appcompat.app;

public class AppCompatDelegateImpl {
    public static class AutoNightModeManager {
        /**
         * Does nothing, where appcompat re-applies day/night mode.
         */
        public void onChange() {
        }
    }
}
