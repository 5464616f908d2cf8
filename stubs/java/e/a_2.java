/* Stand-in for appcompat's AlertController.AlertParams item-click listener: only the members the app's code names, for paths no job reaches. */
package e;

import android.view.View;
import android.widget.AdapterView;

public class a_2 implements AdapterView.OnItemClickListener {
    public a_2(b params, d_2 controller) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
