/*
 * Serves as one click listener for several kinds of owner, with kind choosing the behaviour:
 * keypad digit entry, alert dialog button dispatch, closing an action mode, or collapsing a
 * toolbar's expanded action view. Each instance keeps its kind and owner fixed and holds no other
 * state, so every click is handled on the spot against the owner's current fields.
 */
package app.kiosk.ui;

import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;



/**
 * kind picks the owner's type: 0 is CardNumberKeypad, 1 is AlertController, 2 is ActionMode, and any other value
 * is Toolbar. An owner of the wrong type fails on the cast.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final Object owner;
    public final int kind;

    public ClickDispatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch(this.kind) {
            case 0: {
                // Keypad key: digits are appended (up to 11), "B" deletes the last digit.
                CardNumberKeypad keypad = (CardNumberKeypad) this.owner;
                String key = ((Button) view).getText().toString();
                try {
                    // Serves only as a test. Any text parseInt accepts counts as a digit key and
                    // is appended whole, while anything else, such as "B", falls into the catch.
                    Integer.parseInt(key);
                } catch (NumberFormatException ex) {
                    if (key.equals("B") && keypad.cardNum.length() != 0) {
                        StringBuilder cardNum = keypad.cardNum;
                        cardNum.deleteCharAt(cardNum.length() - 1);
                    }
                    // Non-digit keys still refresh the display; "B" on an empty number changes
                    // nothing.
                    keypad.cardInput.setText(keypad.cardNum.toString());
                    return;
                }
                // Length is checked before appending: at 10 digits one more is taken, and at 11
                // the key is ignored.
                if (11 > keypad.cardNum.length()) {
                    keypad.cardNum.append(key);
                }
                keypad.cardInput.setText(keypad.cardNum.toString());
                return;
            }
            case 1: {
                // Dialog button: sends the clicked button's message, then posts message 1 to the handler.
                AlertController controller = (AlertController) this.owner;
                Message message;
                if (view == controller.mButtonPositive && controller.mButtonPositiveMessage != null) {
                    // Message.obtain(Message) sends a copy, so the stored button message stays
                    // available for later clicks.
                    message = Message.obtain(controller.mButtonPositiveMessage);
                } else if (view == controller.mButtonNegative && controller.mButtonNegativeMessage != null) {
                    message = Message.obtain(controller.mButtonNegativeMessage);
                } else if (view == controller.mButtonNeutral && controller.mButtonNeutralMessage != null) {
                    message = Message.obtain(controller.mButtonNeutralMessage);
                } else {
                    message = null;
                }
                if (message != null) {
                    message.sendToTarget();
                }
                // Sent on every click, even when no button message matched, with the dialog as the
                // message object.
                controller.mHandler.obtainMessage(1, controller.mDialog).sendToTarget();
                return;
            }
            case 2:
                ((ActionMode) this.owner).finish();
                return;
            default: {
                Toolbar.ExpandedActionViewMenuPresenter presenter = ((Toolbar) this.owner).mExpandedMenuPresenter;
                // With no presenter or no expanded item, the click does nothing.
                MenuItemImpl item = presenter == null ? null : presenter.mCurrentExpandedItem;
                if (item != null) {
                    item.collapseActionView();
                }
                return;
            }
        }
    }

}
