/*
 * Sizes this button bar's text from the height it is given: setting layout params derives one size
 * unit and scales the title, prompt and both button labels from it. setClickListener routes both
 * buttons to one shared listener, which has to tell them apart by the view it receives.
 */
package app.kiosk.ui;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pridalia.finkiosk.R;

public final class ButtonBarView extends FrameLayout {
    public float unitSize;
    public Button cancelButton;
    public Button confirmButton;

    public ButtonBarView(@NonNull Context context) {
        super(context);
    }

    public void setClickListener(OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
        confirmButton.setOnClickListener(listener);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        int length = layoutParams.height;
        // Integer division happens before the float cast. A height of 900 gives a unit of 60, so
        // the title is 72px, the prompt 60px and the buttons 36px. MATCH_PARENT (-1) gives 0.
        this.unitSize = (float) (length / 15);
        ((TextView) this.findViewById(R.id.progress_title_text)).setTextSize(COMPLEX_UNIT_PX, 1.2F * this.unitSize);
        ((TextView) this.findViewById(R.id.prompt_text)).setTextSize(COMPLEX_UNIT_PX, 1.0F * this.unitSize);
        ((TextView) this.findViewById(R.id.confirm)).setTextSize(COMPLEX_UNIT_PX, 0.6F * this.unitSize);
        ((TextView) this.findViewById(R.id.cancel)).setTextSize(COMPLEX_UNIT_PX, 0.6F * this.unitSize);
    }
}
