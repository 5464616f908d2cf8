/* Stand-in for appcompat's AlertController.CheckedItemAdapter: only the members the app's code names, for paths no job reaches. */
package e;

import android.content.Context;
import android.widget.ArrayAdapter;

public class c_2 extends ArrayAdapter<CharSequence> {
    public c_2(Context context, int layout, int textViewId, CharSequence[] items) {
        super(context, layout, textViewId, items == null ? new CharSequence[0] : items);
    }
}
