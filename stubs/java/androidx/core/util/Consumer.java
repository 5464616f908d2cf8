/* Stand-in for core's util.Consumer: only the members the app's code names, for paths no job reaches. */
package z;

public interface c_2 {
    void a(Object value);
}
