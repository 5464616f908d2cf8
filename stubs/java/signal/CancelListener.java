/* Stand-in for core's CancellationSignal.OnCancelListener: only the members the app's code names, for paths no job reaches. */
package signal;

public interface CancelListener {
    void onCancel();
}
