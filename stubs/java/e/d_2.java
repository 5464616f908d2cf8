/*
 * Stand-in for appcompat's AlertController: keeps the dialog's texts, views and button messages
 * under the short names the app's code uses, and builds the dialog's content in code. Button
 * clicks go through the app's ClickDispatcher (kind 1) to the app's MessageHandler (kind 3).
 */
package e;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.kiosk.handler.MessageHandler;
import app.kiosk.ui.ClickDispatcher;

public class d_2 {
    final Context context;
    public final DialogInterface b;
    public CharSequence d_3;
    public CharSequence e;
    public ListView f;
    public View g;
    public boolean h;
    public Button i;
    public Button l;
    public Button o;
    public Message k;
    public Message n;
    public Message q;
    CharSequence positiveText;
    CharSequence negativeText;
    CharSequence neutralText;
    public Drawable s;
    public ImageView t;
    public TextView u;
    public TextView v;
    public View w;
    public ListAdapter x;
    public int y = -1;
    public int A = android.R.layout.select_dialog_item;
    public int B = android.R.layout.select_dialog_singlechoice;
    public int C = android.R.layout.select_dialog_item;
    public final Handler E;

    public d_2(Context context, DialogInterface dialog) {
        this.context = context;
        this.b = dialog;
        MessageHandler handler = new MessageHandler();
        handler.target = new WeakReference<>(dialog);
        this.E = handler;
    }

    /** setButton: which is -1 positive, -2 negative or -3 neutral. */
    public void c(int which, CharSequence text, DialogInterface.OnClickListener listener) {
        Message message = listener == null ? null : E.obtainMessage(which, listener);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            positiveText = text;
            k = message;
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            negativeText = text;
            n = message;
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            neutralText = text;
            q = message;
        }
    }

    View installContent() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        if (w != null) {
            root.addView(w);
        } else if (d_3 != null || s != null) {
            t = new ImageView(context);
            t.setImageDrawable(s);
            t.setVisibility(s == null ? View.GONE : View.VISIBLE);
            root.addView(t);
            u = new TextView(context);
            u.setText(d_3);
            u.setTextSize(20);
            root.addView(u);
        }
        if (e != null) {
            v = new TextView(context);
            v.setText(e);
            root.addView(v);
        }
        if (f != null) {
            f.setAdapter(x);
            root.addView(f);
        }
        if (g != null) {
            root.addView(g);
        }
        LinearLayout buttons = new LinearLayout(context);
        ClickDispatcher dispatcher = new ClickDispatcher(1, this);
        i = button(buttons, positiveText, dispatcher);
        o = button(buttons, neutralText, dispatcher);
        l = button(buttons, negativeText, dispatcher);
        root.addView(buttons);
        return root;
    }

    Button button(LinearLayout bar, CharSequence text, View.OnClickListener listener) {
        if (text == null) {
            return null;
        }
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        bar.addView(button);
        return button;
    }
}
