/* Stand-in for appcompat's Toolbar: only the members the app's code names, for paths no job reaches. */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

import androidx.appcompat.view.menu.MenuItemImpl;

/**
 * A plain View here, where appcompat's Toolbar is a ViewGroup.
 */
public class Toolbar extends View {
    public ExpandedActionViewMenuPresenter mExpandedMenuPresenter;

    public Toolbar(Context context) {
        super(context);
    }

    public static class ExpandedActionViewMenuPresenter {
        public MenuItemImpl mCurrentExpandedItem;
    }
}
