/* Stand-in for appcompat's SearchView: only the members the app's code names, for paths no job reaches. */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout {
    public CharSequence mUserQuery;
    public EditText mSearchSrcTextView;
    public boolean mVoiceButtonEnabled;
    public boolean mIconified;
    public View mGoButton;
    public View mVoiceButton;

    public SearchView(Context context) {
        super(context);
    }

    public void updateSubmitButton(boolean enabled) {
        // Enables or disables the go button, where appcompat sets its visibility.
        mGoButton.setEnabled(enabled);
    }

    public void updateCloseButton() {
    }

    public void updateSubmitArea() {
    }
}
