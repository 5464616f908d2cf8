/* Stand-in for androidx.fragment.app.SpecialEffectsController: only the Operation members the app's code names, on paths no job reaches. */
package androidx.fragment.app;

public class SpecialEffectsController {
    public static class Operation {
        public int mFinalState;
        public Fragment mFragment;

        public void cancel() {
        }
    }
}
