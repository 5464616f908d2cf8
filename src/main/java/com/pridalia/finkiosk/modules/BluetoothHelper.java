/*
 * Serves two roles through one class: a lazily built static singleton that wires a ModuleHolder
 * scanner and a BluetoothSession to one main-looper MessageHandler, and an AlertDialog builder
 * driven by AppCompat AlertParams. getInstance must run first, since pairDevice reads the static
 * scanner's adapter and handler. pairDevice either reports a device as ready by sending message 9
 * and stopping discovery, or starts bonding, which completes asynchronously. The untyped holder
 * field carries whichever object the chosen constructor or createHandler put there, and build and
 * createHandler each cast it to their own type.
 */
package com.pridalia.finkiosk.modules;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;

import app.utils.ContentHolder;
import app.kiosk.handler.MessageHandler;
import model.Entry;

import com.pridalia.finkiosk.SetFragmentActivity;

import java.util.LinkedList;

public final class BluetoothHelper {
    public static BluetoothSession dialog = null;
    /**
     * Shared scanner; pairDevice casts its second field to BluetoothAdapter and its third to the
     * Handler that receives the messages.
     */
    public static ModuleHolder scanner = null;
    public static BluetoothHelper instance;
    /**
     * In pairDevice, a value of 9 or 10 blocks pairing; in build, the same value is the theme
     * argument for the AlertDialog.
     */
    public int state = 0;
    /**
     * Holds an AlertParams (Context constructors), an Entry[] (the int and Entry[] constructor) or
     * a MessageHandler (createHandler called while holder is null).
     */
    public Object holder;
    public static SetFragmentActivity activity = null;

    public BluetoothHelper() {

    }

    /**
     * Resolves the default dialog theme for the context and passes that resolved id on as the
     * state.
     */
    public BluetoothHelper(Context context) {
        this(context, AlertDialog.resolveDialogTheme(context, 0));
    }

    /**
     * The wrapped context gets the theme resolved from state, while the field keeps the state as
     * given, and build later passes it to the AlertDialog constructor.
     */
    public BluetoothHelper(Context context, int state) {
        holder = new AlertController.AlertParams(new ContextThemeWrapper(context, AlertDialog.resolveDialogTheme(context, state)));
        this.state = state;
    }

    /**
     * Because holder is non-null and not a MessageHandler here, createHandler on such an instance
     * fails its cast.
     */
    public BluetoothHelper(int state, Entry[] entries) {
        this.state = state;
        holder = entries;
    }

    /**
     * Builds the singleton once with state 0; later calls return it and ignore their context, and
     * the session keeps the first caller's context.
     */
    public static BluetoothHelper getInstance(Context context) {
        if (instance == null) {//BluetoothHelper 객체가 없다면
            BluetoothHelper helper = new BluetoothHelper();
            helper.state = 0;
            if (scanner == null) {
                // The first createHandler call stores a new MessageHandler in helper.holder, and
                // the call at the session step returns that same object, so scanner and session
                // share one handler when both are built here.
                Handler handler = helper.createHandler();//핸들러 생성
                scanner = new ModuleHolder(context, handler);
            }
            if (dialog == null) {
                Object previousStore = BluetoothSession.store;
                Handler handler = helper.createHandler();//핸들러 생성
                BluetoothSession session = new BluetoothSession();
                session.tag = BluetoothSession.class.getSimpleName();
                session.label = "";
                new ReaderMessageHandler(session, 1);
                session.alertEnabled = false;
                Looper mainLooper = Looper.getMainLooper();
                // Session messages are handled on the main looper; the session starts with alerts
                // disabled and remainingMillis at zero.
                session.sessionHandler = new ReaderMessageHandler(session, mainLooper);
                session.remainingMillis = 0L;
                session.context = context;
                session.uiHandler = handler;
                // store is static on BluetoothSession, so this assignment replaces the store seen
                // through every session.
                BluetoothSession.store = ContentHolder.getInstance(context);
                new LinkedList<>();
                dialog = session;
            }
            instance = helper;
        }
        return instance;
    }

    //블루투스 기기 페어링
    public void pairDevice(BluetoothDevice device) {
        // States 9 and 10 skip pairing entirely; the singleton from getInstance has state 0, so it
        // proceeds unless state was changed.
        if (9 == state || 10 == state) {
            return;
        }

        // Requires getInstance to have set the static scanner first; otherwise this read is null
        // and the next line fails.
        ModuleHolder scanner = BluetoothHelper.scanner;
        BluetoothAdapter adapter = (BluetoothAdapter) scanner.second;
        Handler handler = (Handler) scanner.third;
        boolean notFound = true;
        // Matches by hardware address against the bonded set; a match sends message 9 with the
        // device and stops discovery instead of bonding again.
        for (BluetoothDevice pairedDevice : adapter.getBondedDevices()) {// 페어링 된 기기 목록 확인
            if (device.getAddress().equals(pairedDevice.getAddress())) {// 이미 페어링된 기기면 연결 메시지 전송
                ModuleHolder.discovering = false;
                Message msg = new Message();
                msg.what = 9;
                msg.obj = device;
                handler.sendMessage(msg);
                scanner.stopDiscovery();

                notFound = false;
            }
        }

        //페어링 기기 대상에 없다면 페어링 시도
        if (notFound) {
            // Unbonded devices whose name contains SR-E10B are treated like bonded ones and
            // reported with message 9 without pairing; e.g. "SR-E10B-01" is reported at once,
            // while "SR-X1" goes on to bond.
            if (device.getName().contains("SR-E10B")) {
                ModuleHolder.discovering = false;
                Message msg = new Message();
                msg.what = 9;
                msg.obj = device;
                handler.sendMessage(msg);
                scanner.stopDiscovery();
                return;
            }
            // createBond is skipped while a bond is already in progress, so repeated calls during
            // pairing do not start a second request; the outcome arrives later as
            // ACTION_BOND_STATE_CHANGED.
            if (BluetoothDevice.BOND_BONDING != device.getBondState()) {
                device.createBond();// 대상 기기와 페어링 한다. 블루투스 기기목록에 저장된다.
            }
        }

    }

    /**
     * holder must be an AlertParams, which only the Context constructors set. After the Entry[]
     * constructor or createHandler, this cast throws ClassCastException.
     */
    public AlertDialog build() {
        final AlertController.AlertParams params = (AlertController.AlertParams) holder;

        // state is the theme argument, so an instance from the one-argument Context constructor
        // passes its resolved theme id here.
        final AlertDialog alertDialog = new AlertDialog(params.mContext, state);

        final View customTitle = params.mCustomTitleView;
        final AlertController controller = alertDialog.mAlert;

        // A custom title view replaces both title text and icon; those two are copied only when no
        // custom title is set.
        if (customTitle != null) {
            controller.mCustomTitleView = customTitle;
        } else {
            CharSequence title = params.title;
            if (title != null) {
                controller.mTitle = title;
                TextView titleView = controller.mTitleView;
                // The value is stored on the controller first and pushed to the view only if the view already
                // exists.
                if (titleView != null) {
                    titleView.setText(title);
                }
            }
            Drawable icon = params.mIcon;
            if (icon != null) {
                controller.mIcon = icon;
                ImageView iconView = controller.mIconView;
                // The icon is stored on the controller in any case, but the icon view is shown and
                // filled only if it already exists.
                if (iconView != null) {
                    iconView.setVisibility(View.VISIBLE);
                    controller.mIconView.setImageDrawable(icon);
                }
            }
        }
        CharSequence message = params.message;
        if (message != null) {
            controller.mMessage = message;
            TextView messageView = controller.mMessageView;
            if (messageView != null) {
                messageView.setText(message);
            }
        }
        // Only positive and negative buttons are copied, each only when its text is non-null; its
        // listener may still be null.
        if (params.positiveText != null) {
            controller.setButton(DialogInterface.BUTTON_POSITIVE, params.positiveText, params.positiveListener);
        }
        if (params.negativeText != null) {
            controller.setButton(DialogInterface.BUTTON_NEGATIVE, params.negativeText, params.negativeListener);
        }
        if (params.mAdapter != null) {
            // The list view comes from the controller's list layout, and the row layout depends on
            // the choice mode, e.g. mIsSingleChoice true picks mSingleChoiceItemLayout.
            final AlertController.RecycleListView listView = (AlertController.RecycleListView) params.mInflater
                    .inflate(controller.mListLayout, null);
            int layout = params.mIsSingleChoice ? controller.mSingleChoiceItemLayout : controller.mListItemLayout;
            Object items = params.mAdapter;
            controller.mAdapter = items == null ? new AlertController.CheckedItemAdapter(params.mContext, layout, android.R.id.text1, null)
                    : (ListAdapter) items;
            controller.mCheckedItem = params.mCheckedItem;
            // Item clicks are wired only when a click listener exists; ItemClickListener receives
            // both params and controller.
            if (params.mOnClickListener != null) {
                listView.setOnItemClickListener(new AlertController.ItemClickListener(params, controller));
            }

            if (params.mIsSingleChoice) {
                listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            }
            controller.mListView = listView;
        }

        if (params.view != null) {
            controller.mView = params.view;
            // The custom view is installed without explicit spacing.
            controller.mViewSpacingSpecified = false;
        }

        alertDialog.setCancelable(params.cancelable);
        // Touching outside cancels the dialog only when it is cancelable.
        if (params.cancelable) {
            alertDialog.setCanceledOnTouchOutside(true);
        }
        // Any cancel listener is cleared. Only the dismiss listener is installed.
        alertDialog.setOnCancelListener(null);
        alertDialog.setOnDismissListener(params.dismissListener);
        // A key listener is set only when one is present, leaving the dialog default otherwise.
        if (params.mOnKeyListener != null) {
            alertDialog.setOnKeyListener(params.mOnKeyListener);
        }

        return alertDialog;
    }

    /**
     * Lazily creates a main-looper MessageHandler bound to this helper and caches it in holder, so
     * repeated calls return the same handler; if holder already holds AlertParams or Entry[], the
     * cast here throws ClassCastException.
     */
    public Handler createHandler() {
        if (null == holder) {//핸들러가 없으면 메인 루퍼로 생성
            holder = new MessageHandler(this, Looper.getMainLooper(), 2);
        }
        return (MessageHandler) holder;
    }
}
