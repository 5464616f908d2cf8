/* Stand-in for core's OnReceiveContentViewBehavior view: only the members the app's code names, for paths no job reaches. */
package widget;

import compat.ReceivedContent;

public interface ReceivingView {
    ReceivedContent onReceiveContent(ReceivedContent content);
}
