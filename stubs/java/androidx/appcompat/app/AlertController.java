/*
 * Stand-in for appcompat's AlertController: keeps the dialog's texts, views and button messages,
 * and builds the dialog's content in code. Button clicks go through the app's ClickDispatcher
 * (kind 1) to the app's MessageHandler (kind 3).
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.kiosk.handler.MessageHandler;
import app.kiosk.ui.ClickDispatcher;

/**
 * Unlike appcompat's controller, which inflates its alert layout into the dialog, this one builds
 * plain views in code, and installContent returns them for AlertDialog to set as content.
 */
public class AlertController {
    final Context context;
    public final DialogInterface mDialog;
    public CharSequence mTitle;
    public CharSequence mMessage;
    public ListView mListView;
    public View mView;
    public boolean mViewSpacingSpecified;
    public Button mButtonPositive;
    public Button mButtonNegative;
    public Button mButtonNeutral;
    public Message mButtonPositiveMessage;
    public Message mButtonNegativeMessage;
    public Message mButtonNeutralMessage;
    CharSequence positiveText;
    CharSequence negativeText;
    CharSequence neutralText;
    public Drawable mIcon;
    public ImageView mIconView;
    public TextView mTitleView;
    public TextView mMessageView;
    public View mCustomTitleView;
    public ListAdapter mAdapter;
    public int mCheckedItem = -1;
    public int mListLayout = android.R.layout.select_dialog_item;
    public int mSingleChoiceItemLayout = android.R.layout.select_dialog_singlechoice;
    public int mListItemLayout = android.R.layout.select_dialog_item;
    public final Handler mHandler;

    public AlertController(Context context, DialogInterface dialog) {
        this.context = context;
        this.mDialog = dialog;
        MessageHandler handler = new MessageHandler();
        handler.target = new WeakReference<>(dialog);
        this.mHandler = handler;
    }

    /** which is -1 positive, -2 negative or -3 neutral. */
    public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
        Message message = listener == null ? null : mHandler.obtainMessage(which, listener);
        // A value other than the three button constants is ignored here, where appcompat throws
        // IllegalArgumentException.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            positiveText = text;
            mButtonPositiveMessage = message;
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            negativeText = text;
            mButtonNegativeMessage = message;
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            neutralText = text;
            mButtonNeutralMessage = message;
        }
    }

    View installContent() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        if (mCustomTitleView != null) {
            root.addView(mCustomTitleView);
        } else if (mTitle != null || mIcon != null) {
            mIconView = new ImageView(context);
            mIconView.setImageDrawable(mIcon);
            mIconView.setVisibility(mIcon == null ? View.GONE : View.VISIBLE);
            root.addView(mIconView);
            mTitleView = new TextView(context);
            mTitleView.setText(mTitle);
            mTitleView.setTextSize(20);
            root.addView(mTitleView);
        }
        if (mMessage != null) {
            mMessageView = new TextView(context);
            mMessageView.setText(mMessage);
            root.addView(mMessageView);
        }
        if (mListView != null) {
            mListView.setAdapter(mAdapter);
            root.addView(mListView);
        }
        if (mView != null) {
            root.addView(mView);
        }
        LinearLayout buttons = new LinearLayout(context);
        ClickDispatcher dispatcher = new ClickDispatcher(1, this);
        // Buttons go left to right as positive, neutral, negative, where appcompat's material
        // button bar puts neutral first and positive last.
        mButtonPositive = button(buttons, positiveText, dispatcher);
        mButtonNeutral = button(buttons, neutralText, dispatcher);
        mButtonNegative = button(buttons, negativeText, dispatcher);
        root.addView(buttons);
        return root;
    }

    Button button(LinearLayout bar, CharSequence text, View.OnClickListener listener) {
        // A null text leaves the button uncreated and its field null, where appcompat keeps the
        // button and hides it.
        if (text == null) {
            return null;
        }
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        bar.addView(button);
        return button;
    }

    /** What the app's dialog builder sets before build() applies it to the controller. */
    public static class AlertParams {
        public final Context mContext;
        public final LayoutInflater mInflater;
        public Drawable mIcon;
        public CharSequence title;
        public View mCustomTitleView;
        public CharSequence message;
        public View view;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence negativeText;
        public DialogInterface.OnClickListener negativeListener;
        public DialogInterface.OnDismissListener dismissListener;
        public boolean cancelable = true;
        public DialogInterface.OnKeyListener mOnKeyListener;
        public Object mAdapter;
        public DialogInterface.OnClickListener mOnClickListener;
        public boolean mIsSingleChoice;
        public int mCheckedItem = -1;

        public AlertParams(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }
    }

    /** Only the members the app's code names, for paths no job reaches. */
    public static class RecycleListView extends ListView {
        public RecycleListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /** Only the members the app's code names, for paths no job reaches. */
    public static class CheckedItemAdapter extends ArrayAdapter<CharSequence> {
        public CheckedItemAdapter(Context context, int layout, int textViewId, CharSequence[] items) {
            // A null array gives an empty adapter here, where appcompat passes it to ArrayAdapter,
            // which throws NullPointerException.
            super(context, layout, textViewId, items == null ? new CharSequence[0] : items);
        }
    }

    /** The list's item-click listener; only the members the app's code names, for paths no job reaches. */
    public static class ItemClickListener implements AdapterView.OnItemClickListener {
        public ItemClickListener(AlertParams params, AlertController controller) {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    }
}
