/* Stand-in for core's ActivityRecreator: only the members the app's code names, for paths no job reaches. */
package androidx.core.app;

import android.app.Application;

import java.lang.reflect.Method;

public final class ActivityRecreator {
    public static Method performStopActivity3ParamsMethod;
    public static Method performStopActivity2ParamsMethod;

    public abstract static class LifecycleCheckCallbacks implements Application.ActivityLifecycleCallbacks {
        public Object currentlyRecreatingToken;
    }
}
