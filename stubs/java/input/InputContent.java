/* Stand-in for core's InputContentInfoCompat implementation: only the members the app's code names, for paths no job reaches. */
package input;

import android.content.ClipDescription;
import android.net.Uri;

public interface InputContent {
    void requestPermission();

    ClipDescription getDescription();

    Uri getContentUri();

    Uri getLinkUri();

    Object getInputContentInfo();

    default Object getInfo() {
        return getInputContentInfo();
    }
}
