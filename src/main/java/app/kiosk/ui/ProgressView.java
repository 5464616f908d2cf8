/*
 * Progress screen whose text sizes follow its height and whose bottom area shows either a
 * two-button bar or a single button. setUseCancelBtn swaps between those two layouts through
 * weights and visibility. setLayoutParams sizes the text from a unit of one fifteenth of the
 * height, so calling setUseCancelBtn first makes sure the cancel button's text is sized too.
 */
package app.kiosk.ui;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pridalia.finkiosk.R;

public final class ProgressView extends FrameLayout {
    public float unitSize;
    public TextView progressView;
    public TextView timerView;
    public Button cancelButton;
    public Button confirmButton;
    public LinearLayout buttonBar;
    public ConstraintLayout contentLayout;
    public View singleButton;
    /**
     * Read by setLayoutParams, so its value at layout time decides whether the cancel_btn text is
     * resized.
     */
    public boolean useCancelBtn;

    public ProgressView(@NonNull Context context) {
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
        // A height of 900 gives a unit of 60: the title is 72px, progress 60px, the three small
        // titles 36px and cancel 60px. A negative height such as MATCH_PARENT gives 0.
        this.unitSize = (float) (length / 15);
        ((TextView) this.findViewById(R.id.progress_title_text)).setTextSize(COMPLEX_UNIT_PX, 1.2F * this.unitSize);
        ((TextView) this.findViewById(R.id.progress_text)).setTextSize(COMPLEX_UNIT_PX, 1.0F * this.unitSize);
        ((TextView) this.findViewById(R.id.title_text1)).setTextSize(COMPLEX_UNIT_PX, 0.6F * this.unitSize);
        ((TextView) this.findViewById(R.id.title_text2)).setTextSize(COMPLEX_UNIT_PX, 0.6F * this.unitSize);
        ((TextView) this.findViewById(R.id.title_text3)).setTextSize(COMPLEX_UNIT_PX, 0.6F * this.unitSize);
        if (this.useCancelBtn) {
            ((Button) this.findViewById(R.id.cancel_btn)).setTextSize(COMPLEX_UNIT_PX, this.unitSize);
        }
    }

    public void setProgress(String string) {
        // Each of these two setters does nothing while its field is null; setTitle instead looks
        // its view up by id on every call.
        if (this.progressView != null) {
            this.progressView.setText(string);
        }
    }

    public void setProgressTimer(String string) {
        if (this.timerView != null) {
            this.timerView.setText(string);
        }
    }

    public void setTitle(String string) {
        ((TextView) this.findViewById(R.id.progress_title_text)).setText(string);
    }

    public void setUseCancelBtn(boolean enable) {
        this.useCancelBtn = enable;
        if (enable) {
            // With the bar shown, content weight 5 against the bar's 1 splits the weighted space
            // between these two 5 to 1.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.contentLayout.getLayoutParams();
            layoutParams.weight = 5.0F;
            this.contentLayout.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams btnLayoutParams = (LinearLayout.LayoutParams) this.buttonBar.getLayoutParams();
            btnLayoutParams.weight = 1.0F;
            this.buttonBar.setLayoutParams(btnLayoutParams);
            // After either branch, only one of singleButton and buttonBar is visible.
            this.singleButton.setVisibility(GONE);
            this.buttonBar.setVisibility(VISIBLE);
            this.cancelButton.setVisibility(VISIBLE);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.contentLayout.getLayoutParams();
            // With the bar gone it takes no space, and the content weight rises to 5.8; the bar's
            // weight stays at whatever it was last set to.
            layoutParams.weight = 5.8F;
            this.contentLayout.setLayoutParams(layoutParams);
            this.cancelButton.setVisibility(GONE);
            this.singleButton.setVisibility(VISIBLE);
            this.buttonBar.setVisibility(GONE);
        }

    }
}
