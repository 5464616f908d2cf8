/* Stand-in for appcompat's AppCompatDialog: a platform Dialog. */
package event;

import android.app.Dialog;
import android.content.Context;

public class EventHandler extends Dialog {
    public EventHandler(Context context, int theme) {
        super(context, theme);
    }
}
