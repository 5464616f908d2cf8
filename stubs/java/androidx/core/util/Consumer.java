/* Stand-in for core's util.Consumer: only the members the app's code names, for paths no job reaches. */
package androidx.core.util;

public interface Consumer<T> {
    void accept(T value);
}
