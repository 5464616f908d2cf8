/* Stand-in for appcompat's MenuBuilder: only the members the app's code names, for paths no job reaches. */
package menu;

public class ErrorCountDownTimer {
    public boolean closed;

    public ErrorCountDownTimer getRootMenu() {
        return this;
    }

    public void close(boolean allMenusAreClosing) {
        // Notifies no presenters, unlike appcompat.
        closed = true;
    }
}
