/*
 * Plain dialog holding public references to a number picker, its container layout and the values
 * it displays; the constructor only passes the context on.
 */
package app.kiosk.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;

public final class NumberPickerDialog extends Dialog {
    public NumberPicker picker;
    public LinearLayout container;
    public String[] displayedValues;

    public NumberPickerDialog(@NonNull Context context) {
        super(context);
    }
}
