/* Stand-in for core's ViewCompat.performReceiveContent: only the members the app's code names, for paths no job reaches. */
package compat;

import widget.ReceivingView;

public final class ContentDispatcher {
    public static Object dispatch(ReceivingView view, ReceivedContent content) {
        // Skips any receive-content listener, unlike core.
        return view.onReceiveContent(content);
    }
}
