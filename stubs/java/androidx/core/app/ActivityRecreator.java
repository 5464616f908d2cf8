/* Stand-in for core's ActivityRecreator: only the members the app's code names, for paths no job reaches. */
package s;

import java.lang.reflect.Method;

public final class b {
    public static Method d;
    public static Method e;
}
