/* Stand-in for core's ActivityRecreator.LifecycleCheckCallbacks: only the members the app's code names, for paths no job reaches. */
package s;

import android.app.Application;

public abstract class a_2 implements Application.ActivityLifecycleCallbacks {
    public Object a;
}
