/*
 * Numeric keypad view that keeps the typed card number as raw digits in cardNum while cardInput
 * shows it. ClickDispatcher kind 0 edits cardNum directly, and within this class only setCardNum
 * creates the builder, so it must run before getCardNum or any key press.
 */
package app.kiosk.ui;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pridalia.finkiosk.R;

public final class CardNumberKeypad extends FrameLayout {
    public EditText cardInput;
    public Button confirmButton;
    public Button cancelButton;
    public TextView titleView;
    public MaskedTextWatcher textWatcher;
    public StringBuilder cardNum;

    public CardNumberKeypad(@NonNull Context context) {
        super(context);
    }

    public String getCardNum() {
        return this.cardNum.toString();
    }

    public void setCancelListner(final OnClickListener clickListner) {
        cancelButton.setOnClickListener(clickListner);
    }

    public void setCardNum(String cardNum) {
        // Reuses the existing builder when there is one, so any code holding or editing
        // keypad.cardNum keeps working on the same instance.
        if (this.cardNum == null) {
            this.cardNum = new StringBuilder(cardNum);
        } else {
            this.cardNum.delete(0, this.cardNum.length());
            this.cardNum.append(cardNum);
        }

        // Shows the raw number; a watcher registered on cardInput, such as MaskedTextWatcher mode
        // 0, can then rewrite what is displayed.
        this.cardInput.setText(cardNum);
    }

    public void setConfirmListner(final OnClickListener clickListner) {
        confirmButton.setOnClickListener(clickListner);
    }

    /**
     * Toggles the ten digit keys plus backspace and clear; the confirm and cancel buttons keep
     * their state.
     */
    public void setEnableBtns(final boolean enabled) {
        this.findViewById(R.id.enter_key1).setEnabled(enabled);
        this.findViewById(R.id.enter_key2).setEnabled(enabled);
        this.findViewById(R.id.enter_key3).setEnabled(enabled);
        this.findViewById(R.id.enter_key4).setEnabled(enabled);
        this.findViewById(R.id.enter_key5).setEnabled(enabled);
        this.findViewById(R.id.enter_key6).setEnabled(enabled);
        this.findViewById(R.id.enter_key7).setEnabled(enabled);
        this.findViewById(R.id.enter_key8).setEnabled(enabled);
        this.findViewById(R.id.enter_key9).setEnabled(enabled);
        this.findViewById(R.id.enter_key0).setEnabled(enabled);
        this.findViewById(R.id.backspace_key).setEnabled(enabled);
        this.findViewById(R.id.clear_key).setEnabled(enabled);
    }

    public void setTitle(final String title) {
        this.titleView.setText(title);
    }
}
