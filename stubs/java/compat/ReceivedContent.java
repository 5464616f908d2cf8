/* Stand-in for core's ContentInfoCompat and its Builder: only the members the app's code names, for paths no job reaches. */
package compat;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

public class ReceivedContent {
    public final ClipData clip;
    public final int source;
    public Uri linkUri;
    public Bundle extras;

    public ReceivedContent(ClipData clip, int source) {
        this.clip = clip;
        this.source = source;
    }

    public ReceivedContent(ReceivedContent builder) {
        this(builder.clip, builder.source);
        linkUri = builder.linkUri;
        extras = builder.extras;
    }
}
