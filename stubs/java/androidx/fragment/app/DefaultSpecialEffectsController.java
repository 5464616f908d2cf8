/* Stand-in for androidx.fragment.app.DefaultSpecialEffectsController: only the members the app's code names, on paths no job reaches. */
package androidx.fragment.app;

public class DefaultSpecialEffectsController {
    public static class AnimationInfo {
        public void completeSpecialEffect() {
        }
    }
}
