/*
 * Routes Android Handler messages to one of four behaviours chosen by the kind given at
 * construction, casting target to the matching type on each message. Kind 0 drives a PayActivity's
 * payment screens through fields the activity shares with this handler: card dialog progress, a
 * card number keypad and a signature pad sized from the usable screen, a confirm dialog and a
 * restartable countdown timer. Kind 1 shows a toast on a SetFragmentActivity, taking the text from
 * msg.obj or, when that is empty, from a fixed notice chosen by what. Kind 2 keeps a
 * BluetoothHelper's numeric connection state, handles scan results, connecting and pairing, and
 * forwards reader results to the static BluetoothHelper.activity. Any other kind runs dialog
 * button clicks and dismissals.
 */
package app.kiosk.handler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;

import com.pridalia.finkiosk.PayActivity;
import com.pridalia.finkiosk.R;
import com.pridalia.finkiosk.SetFragmentActivity;
import com.pridalia.finkiosk.modules.BluetoothHelper;
import com.pridalia.finkiosk.modules.BluetoothSession;
import com.pridalia.finkiosk.modules.ReaderMessageHandler;
import com.pridalia.finkiosk.modules.ModuleHolder;

import app.card.CardErrorInfo;
import app.card.CardResponse;
import app.card.RawPacket;
import checksum.Checksum;
import connector.BluetoothConnector;
import app.dongle.DeviceInfoFragment;
import app.dongle.DeviceListView;
import service.BluetoothService;
import transaction.AppLog;
import app.kiosk.ui.CardNumberKeypad;
import app.kiosk.ui.ClickDispatcher;
import app.kiosk.ui.MaskedTextWatcher;
import app.kiosk.ui.SignatureView;
import app.utils.ByteUtils;
import app.utils.ContentHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Class for handling messages
 */
public final class MessageHandler extends Handler {

    /**
     * Selects the branch of handleMessage: 0 expects target to be a PayActivity, 1 a
     * SetFragmentActivity, 2 a BluetoothHelper, and any other value a WeakReference to a
     * DialogInterface. It is final, so a handler never changes branch.
     */
    public final int kind;
    /**
     * Cast on each message to the type that kind implies; an object of another type throws
     * ClassCastException when the branch casts it.
     */
    public Object target;

    /**
     * Binds to the calling thread's looper with kind 3, so messages go to the dialog branch;
     * target stays null and must be set before a button message arrives.
     */
    public MessageHandler() {
        super();
        this.kind = 3;
    }

    /**
     * Binds the handler to the given looper, so handleMessage runs on that looper's thread, and
     * lets the caller pick any kind.
     */
    public MessageHandler(Object target, Looper looper, int kind) {
        super(looper);
        this.kind = kind;
        this.target = target;
    }

    /**
     * Binds to the calling thread's looper with kind 1, the toast branch for the given activity.
     */
    public MessageHandler(SetFragmentActivity activity) {
        super();
        this.kind = 1;
        this.target = activity;
    }


    /**
     * Dispatches first on kind, then on msg.what; unknown what codes pass through each inner
     * switch without effect, apart from the queued-message removal that follows in kinds 0 and 2.
     */
    @Override
    public final void handleMessage(Message msg) {
        String message;
        switch (this.kind){
            case 0:
                // The activity's layouts, dialogs, texts, size fields and timer are shared between
                // the activity and this handler; several codes reset a field after reading it so
                // each value is applied once.
                PayActivity activity0 = (PayActivity) target;
                // Handler's own handleMessage does nothing by default; it runs before the code
                // switch.
                super.handleMessage(msg);

                switch (msg.what) {
                // Code 10000 shows the card dialog, creating it through showCardDialog only while
                // the field is null; the second null check covers the case where the field is
                // still unset after that call.
                case 10000:
                    if (null != activity0.mainLayout) {
                        activity0.mainLayout.setVisibility(View.VISIBLE);
                    }
                    if (activity0.cardDialog == null) {
                        activity0.showCardDialog();
                    }

                    if (null != activity0.cardDialog) {
                        activity0.cardDialog.setVisibility(View.VISIBLE);

                        if (!ByteUtils.isEmpty(activity0.payTypeLabel)) {
                            activity0.cardDialog.setTitle(activity0.payTypeLabel);
                        }
                        // uiMessage is passed even when empty, unlike code 10001, which only
                        // updates the progress text when it is non-empty.
                        activity0.cardDialog.setProgress(activity0.uiMessage);
                    }
                    // Both texts are cleared after use, so a later 10000 without new values passes
                    // null as the progress and keeps the dialog's current title.
                    activity0.uiMessage = null;
                    activity0.payTypeLabel = null;
                    break;
                case 10001:
                    if (null != activity0.cardDialog) {
                        if (!ByteUtils.isEmpty(activity0.uiMessage)) {
                            activity0.cardDialog.setProgress(activity0.uiMessage);
                        }

                        // The timer is set from dongleStatusCode whenever a dialog exists; the
                        // code is then reset to an empty string whether or not a dialog existed.
                        activity0.cardDialog.setProgressTimer(activity0.dongleStatusCode);
                    }
                    activity0.dongleStatusCode = "";
                    break;
                case 10002: {
                    // Code 10002 swaps the main layout for the top layout that hosts the card
                    // number keypad.
                    activity0.mainLayout.setVisibility(View.GONE);
                    activity0.topLayout.setVisibility(View.VISIBLE);
                    if (null == activity0.cardInputView) {
                        int screenWidth = 0;
                        int screenHeight = 0;
                        // Usable size: on API 30 and later, the current window bounds minus system
                        // bar insets, which are counted even while the bars are hidden; earlier
                        // versions use the default display metrics. Example: 1080x2400 bounds with
                        // an 80 px status bar and a 120 px navigation bar give 1080x2200.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            WindowMetrics metrics = activity0.getWindowManager().getCurrentWindowMetrics();

                            Insets windowInsets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                            screenWidth = metrics.getBounds().width() - windowInsets.left - windowInsets.right;
                            screenHeight = metrics.getBounds().height() - windowInsets.top - windowInsets.bottom;
                        } else {
                            DisplayMetrics displayMetrics = new DisplayMetrics(); activity0.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            screenWidth = displayMetrics.widthPixels;
                            screenHeight = displayMetrics.heightPixels;
                        }

                        // The keypad is half the short side wide and half the long side tall in
                        // both orientations: portrait 1080x2200 gives pollCount 540 and pollLimit
                        // 1100; landscape 2200x1080 gives pollCount 540 (1080/2) and pollLimit
                        // 1100 (2200/2).
                        if (Configuration.ORIENTATION_PORTRAIT == activity0.getResources().getConfiguration().orientation) {
                            String.format("Screen Portrait Size width : %d, height : %d", screenWidth, screenHeight);
                            activity0.pollCount = (screenWidth / 2);
                            activity0.pollLimit = (screenHeight / 2);
                        } else {
                            String.format("Screen Landscape Size width : %d, height : %d", screenWidth, screenHeight);
                            activity0.pollCount = (screenHeight / 2);
                            activity0.pollLimit = (screenWidth / 2);
                        }

                        // Builds the keypad by inflating component_show_dialog into a
                        // CardNumberKeypad and storing its title, input and button views in the
                        // keypad's fields before it is attached.
                        if (null == activity0.cardInputView) {
                            CardNumberKeypad keypad = new CardNumberKeypad(activity0.activity);
                            LayoutInflater.from(activity0.activity).inflate(R.layout.component_show_dialog, keypad);
                            // A new StringBuilder per keypad, so digits held by an earlier keypad
                            // are not carried over.
                            keypad.cardNum = new StringBuilder();
                            keypad.titleView = keypad.findViewById(R.id.keypad_title);
                            EditText inputField = keypad.cardInput = keypad.findViewById(R.id.keypad_input);
                            // The watcher is created only if the keypad does not already hold one,
                            // then registered on the input field so its text changes pass through
                            // it.
                            if (null == keypad.textWatcher) {
                                keypad.textWatcher = new MaskedTextWatcher(keypad, 0);
                            }
                            inputField.addTextChangedListener(keypad.textWatcher);
                            // one listener serves every key of the keypad
                            ClickDispatcher dispatcher = new ClickDispatcher(0, keypad);
                            ((Button) keypad.findViewById(R.id.enter_key0)).setOnClickListener(dispatcher);
                            ((Button) keypad.findViewById(R.id.enter_key1)).setOnClickListener(dispatcher);
                            ((Button) keypad.findViewById(R.id.enter_key2)).setOnClickListener(dispatcher);
                            ((Button) keypad.findViewById(R.id.enter_key3)).setOnClickListener(dispatcher);
                            ((Button) keypad.findViewById(R.id.enter_key4)).setOnClickListener(dispatcher);
                            ((Button) keypad.findViewById(R.id.enter_key5)).setOnClickListener(dispatcher);
                            ((Button) keypad.findViewById(R.id.enter_key6)).setOnClickListener(dispatcher);
                            ((Button) keypad.findViewById(R.id.enter_key7)).setOnClickListener(dispatcher);
                            ((Button) keypad.findViewById(R.id.enter_key8)).setOnClickListener(dispatcher);
                            ((Button) keypad.findViewById(R.id.enter_key9)).setOnClickListener(dispatcher);
                            ((Button) keypad.findViewById(R.id.clear_key)).setOnClickListener(dispatcher);
                            ((Button) keypad.findViewById(R.id.backspace_key)).setOnClickListener(dispatcher);
                            // Stored on the keypad; the activity itself is handed to
                            // setCancelListner and setConfirmListner once the view is attached.
                            keypad.cancelButton = keypad.findViewById(R.id.keypad_cancel);
                            keypad.confirmButton = keypad.findViewById(R.id.keypad_confirm);
                            activity0.cardInputView = keypad;

                            // Centred in topLayout at pollCount by pollLimit pixels, e.g. 540x1100
                            // for the portrait example above.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(activity0.pollCount, activity0.pollLimit);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            activity0.cardInputView.setLayoutParams(params);
                            activity0.topLayout.addView(activity0.cardInputView);
                            // The title comes from incomeDeductionType, and the activity receives
                            // the keypad's cancel and confirm callbacks.
                            activity0.cardInputView.setTitle(activity0.incomeDeductionType);
                            activity0.cardInputView.setCancelListner(activity0);
                            activity0.cardInputView.setConfirmListner(activity0);
                        } else {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(activity0.pollCount, activity0.pollLimit);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            activity0.cardInputView.setLayoutParams(params);
                            activity0.cardInputView.requestLayout();
                        }
                    }
                    break;
                }
                // Code 10003 closes the keypad screen opened by 10002; mainLayout is not made
                // visible again here.
                case 10003:
                    if (null != activity0.topLayout) {
                        activity0.topLayout.setVisibility(View.GONE);
                    }
                    // The keypad leaves the layout and is dropped, so the next 10002 builds it again.
                    if (null != activity0.cardInputView) {
                        activity0.topLayout.removeView(activity0.cardInputView);
                        activity0.cardInputView = null;
                    }
                    break;
                // Code 10004 opens the signature pad in bottomLayout and hides the main layout;
                // unlike the keypad, only the width is computed and the height wraps the content.
                case 10004:
                    int screenWidth = 0;
                    int screenHeight = 0;

                    if (null != activity0.mainLayout) {
                        activity0.mainLayout.setVisibility(View.GONE);
                    }

                    if (null != activity0.bottomLayout) {
                        activity0.bottomLayout.setVisibility(View.VISIBLE);
                    }
                    // The width is worked out only while no signature view exists, using the same
                    // usable-size rule as code 10002.
                    if (null == activity0.cardMasker) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            WindowMetrics metrics = activity0.getWindowManager().getCurrentWindowMetrics();

                            Insets windowInsets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                            screenWidth = metrics.getBounds().width() - windowInsets.left - windowInsets.right;
                            screenHeight = metrics.getBounds().height() - windowInsets.top - windowInsets.bottom;
                        } else {
                            DisplayMetrics displayMetrics = new DisplayMetrics(); activity0.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                            screenWidth = displayMetrics.widthPixels;
                            screenHeight = displayMetrics.heightPixels;
                        }

                        if (Configuration.ORIENTATION_PORTRAIT == activity0.getResources().getConfiguration().orientation) {
                            String.format("Screen Portrait Size width : %d, height : %d", screenWidth, screenHeight);
                            // Portrait width is two thirds of the usable width, divided before
                            // multiplying: 1080 gives 360*2 = 720, and 1000 gives 333*2 = 666, not
                            // 667. Landscape uses half the width, e.g. 2200 gives 1100.
                            activity0.pollDelay = ((screenWidth / 3) * 2);
                        } else {
                            String.format("Screen Landscape Size width : %d, height : %d", screenWidth, screenHeight);
                            activity0.pollDelay = (screenWidth / 2);
                        }

                        if (null == activity0.cardMasker) {
                            SignatureView signatureView = new SignatureView(activity0.activity);
                            LayoutInflater.from(activity0.activity).inflate(R.layout.component_sign_dialog, signatureView);
                            signatureView.signView = signatureView.findViewById(R.id.sign_view);
                            signatureView.cancelButton = signatureView.findViewById(R.id.sign_cancel);
                            signatureView.confirmButton = signatureView.findViewById(R.id.sign_confirm);
                            activity0.cardMasker = signatureView;

                            // A generated id gives the new view an id that no other view uses; it
                            // is then centred in bottomLayout at pollDelay pixels wide.
                            activity0.cardMasker.setId(View.generateViewId());
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(activity0.pollDelay, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            activity0.cardMasker.setLayoutParams(params);
                            // The activity handles the pad's cancel and confirm, as it does for
                            // the keypad.
                            activity0.cardMasker.setCancelListner(activity0);
                            activity0.cardMasker.setConfirmListner(activity0);
                            activity0.bottomLayout.addView(activity0.cardMasker);
                        } else {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(activity0.pollDelay, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            activity0.cardMasker.setLayoutParams(params);
                            activity0.cardMasker.requestLayout();
                        }
                    }
                    break;
                case 10005: {
                    // Code 10005 removes and drops the signature view so the next 10004 builds and
                    // sizes a new one; bottomLayout's visibility is left as it is.
                    if (null != activity0.cardMasker) {
                        activity0.bottomLayout.removeView(activity0.cardMasker);
                        activity0.cardMasker = null;
                    }
                    break;
                }
                case 10006:
                    // Code 10006 calls showConfirmDialog only while confirmDialog is null, so a
                    // repeated 10006 calls it again only if the field is still unset.
                    if (activity0.confirmDialog == null) {
                        activity0.showConfirmDialog();
                    }
                    break;
                case 100: {
                    // Code 100 records 100 in handlerState and restarts the countdown: any running
                    // PayCountDownTimer is cancelled and replaced by a new started one, so each
                    // 100 starts the timer over, and the start is logged with the code.
                    activity0.handlerState = 100;
                    if (null != activity0.sharedNotifier) {
                        activity0.sharedNotifier.cancel();
                        activity0.sharedNotifier = null;
                    }

                    if (null == activity0.sharedNotifier) {
                        activity0.sharedNotifier = new PayCountDownTimer(activity0);
                        activity0.sharedNotifier.start();
                        AppLog.log(activity0.activity, "startErrorTimer type : " + msg.what);
                    }
                    break;
                }
                case 101: {
                    // Code 101 stops the countdown without touching handlerState.
                    if (null != activity0.sharedNotifier) {
                        activity0.sharedNotifier.cancel();
                        activity0.sharedNotifier = null;
                    }
                    break;
                }
            }
            // After any code, unknown ones included, pending messages with the same what are
            // removed from the activity's handler, so copies of a code queued before this one was
            // handled do not run.
            activity0.handler.removeMessages(msg.what);
                break;
            case 1:
                try {
                    // The toast text is msg.obj when it is a non-empty String; a non-String obj
                    // lands in the catch and yields an empty text without the fallback lookup.
                    message = (String) msg.obj;
                    if (null == message || message.length() <= 0) {
                        // Fallback: each entry of Checksum.values(8) maps to a code from 10001 to
                        // 10008 (entry 1 to 10001 and so on), and the entry whose code equals
                        // msg.what picks the notice in the inner switch. Example: what 10005
                        // matches an entry of 5 and selects the fifth notice. An entry outside 1
                        // to 8 throws NullPointerException, and a what matching no entry leaves
                        // message null or empty.
                        for (int i = 0; i < Checksum.values(8).length; i++) {
                            int value;
                            switch (Checksum.values(8)[i]) {
                                case 1:
                                    value = 10001;
                                    break;
                                case 2:
                                    value = 10002;
                                    break;
                                case 3:
                                    value = 10003;
                                    break;
                                case 4:
                                    value = 10004;
                                    break;
                                case 5:
                                    value = 10005;
                                    break;
                                case 6:
                                    value = 10006;
                                    break;
                                case 7:
                                    value = 10007;
                                    break;
                                case 8:
                                    value = 10008;
                                    break;
                                default:
                                    throw new NullPointerException();
                            }
                            // Only the matching entry assigns message; the loop still runs over
                            // the remaining entries.
                            if (msg.what == value) {
                                switch (Checksum.values(8)[i]) {
                                    case 1:
                                        message = "AcmePay로 부터 값을 받아오지 못하였습니다\n인터넷 상태를 확인 해 주시기 바랍니다.";
                                        break;
                                    case 2:
                                        message = "가맹점정보다운로드실패. \nCODE : %s\nMSG : %s";
                                        break;
                                    case 3:
                                        message = "정상 적으로 저장되지 않았습니다. 다시 인증 해 주시기 바랍니다.";
                                        break;
                                    case 4:
                                        message = "스마트폰 데이터베이스 불러오기를 실패하였습니다\n앱을 재시작 해 주시기 바랍니다.";
                                        break;
                                    case 5:
                                        message = "메인 사업장 정보가 없습니다\n새로 인증 해 주시기 바랍니다.";
                                        break;
                                    case 6:
                                        message = "저장된 메인 사업장 정보에 오류가 있습니다\n메인 사업장을 다시 인증 해 주시기 바랍니다.";
                                        break;
                                    case 7:
                                        message = "저장된 사업장이 없습니다.";
                                        break;
                                    case 8:
                                        message = "이미 저장되어 있는 사업장 정보 입니다.";
                                        break;
                                    default:
                                        throw new NullPointerException();
                                }
                            }
                        }
                    }
                } catch(ClassCastException ex) {
                    message = "";
                }
                // The target is cast outside the try, so a wrong target type is not caught; the
                // text, which may be null or empty, goes straight to showToast.
                SetFragmentActivity activity1 = (SetFragmentActivity) this.target;
                activity1.showToast(message, Toast.LENGTH_SHORT);
                return;
            case 2:
                // The helper's state field is a numeric state machine set by the codes below
                // (values 1, 3, 4, 6, 7 and 13), while BluetoothHelper.activity, dialog and
                // scanner are static references read on each message.
                BluetoothHelper helper0 = (BluetoothHelper) this.target;
                // Used only as an outgoing message with what 34 when a reader result arrives
                // without data; 34 is the toast code handled further down.
                Message message1 = new Message();
                switch (msg.what) {
                    case 0:
                        // Code 0 carries the list of found devices in obj; it is ignored when obj
                        // is null or no activity is registered.
                        if (null != msg.obj
                                && null != BluetoothHelper.activity) {
                            SetFragmentActivity activity2 = BluetoothHelper.activity;
                            ArrayList<BluetoothDevice> dev_list = (ArrayList<BluetoothDevice>) msg.obj;

                            // On the device settings screen the list is shown in a dialog;
                            // fragment.helper holds that dialog and marks that it already exists,
                            // so later results only refresh its list.
                            if (activity2.currentFragment instanceof DeviceInfoFragment) {
                                DeviceInfoFragment fragment = activity2.deviceSetFragment;
                                if (null != fragment) {
                                    if (null == fragment.helper) {
                                        // A BluetoothHelper built with a context serves as the
                                        // dialog builder: its holder is filled as
                                        // AlertController.AlertParams, and build() yields the
                                        // dialog that is then shown.
                                        BluetoothHelper builder = new BluetoothHelper(fragment.requireContext());
                                        AlertController.AlertParams dialogParams = (AlertController.AlertParams) builder.holder;
                                        // With cancelable false, the back key and outside touches
                                        // do not close the scan dialog.
                                        dialogParams.cancelable = false;
                                        dialogParams.title = "스캔된 블루투스 리더기";
                                        (fragment.deviceList = new DeviceListView(fragment, fragment.requireContext())).setDeviceList(dev_list);
                                        dialogParams.view = fragment.deviceList;
                                        // The negative button stops the scan; both listeners are
                                        // kind 1 and receive the fragment.
                                        ConfirmClickListener stopListener = new ConfirmClickListener(1, fragment);
                                        dialogParams.negativeText = "스캔종료";
                                        dialogParams.negativeListener = stopListener;
                                        dialogParams.dismissListener = new DialogDismissListener(1, fragment);
                                        (fragment.helper = builder.build()).show();
                                    } else {
                                        fragment.deviceList.setDeviceList(dev_list);
                                    }
                                }
                            } else {
                                // Elsewhere, scan results drive automatic pairing: only when the
                                // saved DeviceType contains BLUETOOTH, the first found device
                                // whose name equals the saved BLUETOOTH_NAME is paired, and
                                // devices without a name are skipped.
                                SharedPreferences prefs
                                        = (SharedPreferences) ContentHolder.getInstance(activity2.appContext).target;
                                if (prefs.getString("DeviceType", "").contains("BLUETOOTH")) {
                                    String bluetoothName = ContentHolder.getInstance(activity2.appContext).getPreference("BLUETOOTH_NAME");
                                    for (BluetoothDevice device : dev_list) {
                                        if (null != device.getName() && device.getName().equals(bluetoothName)) {
                                            // getInstance is called first with its result dropped;
                                            // the static scanner then stops discovery before
                                            // pairing starts, and the loop ends at the first
                                            // match.
                                            BluetoothHelper.getInstance(activity2.appContext);
                                            BluetoothHelper.scanner.stopDiscovery();
                                            BluetoothHelper.getInstance(activity2.appContext).pairDevice(device);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 1:
                        // Codes 1, 8, 15 and 16 only record a state value: 1, 3, 7 and 6
                        // respectively.
                        helper0.state = 1;
                        break;
                    // Code 12 marks discovery off and sets state 7; when an activity is
                    // registered, its retry count and dongle info are reset before a toast and a
                    // SetFragmentTask of kind 2 run on the UI thread.
                    case 12: {
                        ModuleHolder.discovering = false;
                        helper0.state = 7;
                        SetFragmentActivity activity2 = BluetoothHelper.activity;
                        if (null != activity2) {
                            activity2.retryCount = 0;
                            if (null != activity2.dongleInfo) {
                                activity2.dongleInfo.clear();
                            }
                            activity2.dongleInfo = null;
                            activity2.showToast("리더기 연결 끊김", Toast.LENGTH_SHORT);
                            activity2.runOnUiThread(new SetFragmentTask(activity2, 2));
                        }
                        break;
                    }
                    case 13:
                        // A repeated 13 returns at once, which also skips the removal of queued
                        // messages at the end of this branch.
                        if (13 == helper0.state) {
                            return;
                        }
                        ModuleHolder.discovering = false;
                        helper0.state = 13;
                        break;
                    case 44:
                    case 45:
                        if (null != msg.obj) {
                            // Codes 44 and 45 show their String obj as a toast; a null obj shows
                            // nothing.
                            message = (String) msg.obj;
                            if (null != BluetoothHelper.activity) {
                                BluetoothHelper.activity.showToast(message, Toast.LENGTH_SHORT);
                            }
                        }
                        break;
                    case 7:
                        // Code 7 with the helper already in state 4 reports completion instead of
                        // pairing; otherwise obj is the device to pair.
                        if (4 == helper0.state) {
                            if (null != BluetoothHelper.activity) {
                                BluetoothHelper.activity.onComplete();
                            }
                            break;
                        }
                        helper0.pairDevice((BluetoothDevice) msg.obj);
                        break;
                    case 8:
                        helper0.state = 3;
                        break;
                    case 9: {
                        // Code 9 connects to the device in obj unless the state is already 3 or 4;
                        // that early return also skips the queued-message removal. The state
                        // becomes 3 before the connection attempt starts.
                        int currentState = helper0.state;
                        if (3 == currentState || 4 == currentState) {
                            return;
                        }
                        ModuleHolder.discovering = false;
                        helper0.state = 3;
                        if (null != BluetoothHelper.dialog) {
                            // createHandler runs on every pass, but its handler is kept only when
                            // the session has no uiHandler yet.
                            Handler connectionHandler = helper0.createHandler();
                            if (null == BluetoothHelper.dialog.uiHandler) {
                                BluetoothHelper.dialog.uiHandler = connectionHandler;
                            }
                            BluetoothSession connection = BluetoothHelper.dialog;
                            BluetoothDevice device = (BluetoothDevice) msg.obj;
                            Context context = connection.context;
                            device.getName();
                            connection.bluetoothDevice = device;
                            // Any earlier GATT client is released before the new device is used.
                            // It is disconnected first only when isReady(1) holds.
                            if (null != connection.gatt) {
                                if (connection.isReady(1)) {
                                    connection.gatt.disconnect();
                                }
                                connection.gatt.close();
                                connection.gatt = null;
                            }
                            // The static connector and the session's ReaderMessageHandler are
                            // created once and reused across connections, while prepare() runs on
                            // each attempt.
                            if (null == BluetoothSession.deviceManager) {
                                BluetoothSession.deviceManager = new BluetoothConnector(context);
                            }
                            BluetoothConnector.prepare();
                            String address = connection.bluetoothDevice.getAddress();
                            if (null == connection.callback) {
                                connection.callback = new ReaderMessageHandler(connection, 0);
                            }
                            ReaderMessageHandler callback = connection.callback;
                            // The BluetoothService is started once with the session's callback and
                            // kept in a static field; later attempts reuse it.
                            try {
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                BluetoothConnector.adapter = adapter;
                                String text;
                                if (null != adapter && adapter.isEnabled()) {
                                    if (null == BluetoothConnector.service) {
                                        (BluetoothConnector.service = new BluetoothService(callback)).start(0);
                                    }
                                    BluetoothService service = BluetoothConnector.service;
                                    if (null != service) {
                                        int serviceState;
                                        // service.state is read under the service's monitor; a
                                        // value of 3 is taken as already connected, and no second
                                        // connect is issued.
                                        synchronized (service) {
                                            serviceState = service.state;
                                        }
                                        if (3 == serviceState) {
                                            text = "Already Connected";
                                        } else {
                                            BluetoothDevice remoteDevice = BluetoothConnector.adapter.getRemoteDevice(address);
                                            BluetoothConnector.service.connect(remoteDevice);
                                            text = "connecting...";
                                        }
                                    } else {
                                        text = "connecting...";
                                    }
                                } else {
                                    // A missing or disabled adapter only produces a toast; the
                                    // state stays 3.
                                    text = "Bluetooth was not enabled.\r\nTurn on Bluetooth in Module!";
                                }
                                // The toast uses the connector's static context; any exception in
                                // this block, the toast included, is swallowed, leaving state 3
                                // and no message.
                                Toast.makeText(BluetoothConnector.context, text, Toast.LENGTH_SHORT).show();
                            } catch (Exception ignored) {
                            }
                        }
                        break;
                    }
                    case 10: {
                        // Code 10 marks the connection complete with state 4, once, since a
                        // repeated 10 returns early. Discovery is cancelled through the adapter
                        // held in scanner.second and the found device list is cleared before
                        // onComplete.
                        if (4 == helper0.state) {
                            return;
                        }
                        ModuleHolder.discovering = false;
                        helper0.state = 4;
                        ModuleHolder scanner = BluetoothHelper.scanner;
                        if (null != scanner) {
                            BluetoothAdapter adapter = (BluetoothAdapter) scanner.second;
                            if (null != adapter) {
                                adapter.cancelDiscovery();
                            }
                            ModuleHolder.discovering = false;
                            ArrayList foundDevices = ModuleHolder.foundDevices;
                            if (null != foundDevices) {
                                foundDevices.clear();
                            }
                        }
                        if (null != BluetoothHelper.activity) {
                            BluetoothHelper.activity.onComplete();
                        }
                        break;
                    }
                    case 15:
                        helper0.state = 7;
                        break;
                    case 16:
                        helper0.state = 6;
                        break;
                    case 17:
                        // Code 17 starts discovery through the static scanner.
                        BluetoothHelper.scanner.startDiscovery();
                        break;
                    case 18:
                        // Codes 18 and 41 both report cancellation to the activity.
                        if (null != BluetoothHelper.activity) {
                            BluetoothHelper.activity.onCancelled();
                        }
                        break;
                    case 23:
                        // Codes 23 and 22 pass a CardErrorInfo or CardResponse to the activity;
                        // without obj they post code 34 with a failure notice through the helper's
                        // holder handler, which this branch shows as a toast when that holder is a
                        // kind 2 handler.
                        if (null != msg.obj) {
                            if (null != BluetoothHelper.activity) {
                                BluetoothHelper.activity.onResult((CardErrorInfo) msg.obj);
                            }
                        } else {
                            message1.what = 34;
                            message1.obj = "리더기로 부터 정보 가져오기 실패";
                            ((MessageHandler) helper0.holder).sendMessage(message1);
                        }
                        break;
                    case 22:
                        if (null != msg.obj) {
                            if (null != BluetoothHelper.activity) {
                                BluetoothHelper.activity.onCardEvent((CardResponse) msg.obj);
                            }
                        } else {
                            message1.what = 34;
                            message1.obj = "리더기로 부터 정보 가져오기 실패";
                            ((MessageHandler) helper0.holder).sendMessage(message1);
                        }
                        break;
                    case 26:
                        if (null != msg.obj
                                && null != BluetoothHelper.activity) {
                            byte[] card_data = (byte[]) msg.obj;
                        }
                        break;
                    case 27:
                        if (null != msg.obj
                                && null != BluetoothHelper.activity) {
                            byte[] ic_data = (byte[]) msg.obj;
                        }
                        break;
                    case 28:
                        if (null != msg.obj
                                && null != BluetoothHelper.activity) {
                            byte[] data0 = (byte[]) msg.obj;
                        }
                        break;
                    case 29:
                        if (null != BluetoothHelper.activity) {
                            // arg1 equal to 1 reports success; any other value reports false.
                            boolean success = 1 == msg.arg1;
                            String text = (String) msg.obj;
                            BluetoothHelper.activity.onStateChanged(success);
                        }
                        break;
                    // Codes 30 and 31 forward received packet bytes and key exchange completion to
                    // the activity when one is registered.
                    case 30:
                        if (null != msg.obj
                                && null != BluetoothHelper.activity) {
                            BluetoothHelper.activity.onPacketReceived((byte[]) msg.obj);
                        }
                        break;
                    case 31:
                        if (null != BluetoothHelper.activity) {
                            BluetoothHelper.activity.onKeyExchangeComplete();
                        }
                        break;
                    case 32:
                        if (null != msg.obj
                                && null != BluetoothHelper.activity) {
                            byte[] data1 = (byte[]) msg.obj;
                        }
                        break;
                    case 34:
                        if (null != BluetoothHelper.activity) {
                            BluetoothHelper.activity.showToast((String) msg.obj, Toast.LENGTH_SHORT);
                        }
                        break;
                    case 36:
                        if (null != msg.obj) {
                            if (null != BluetoothHelper.activity) {
                                RawPacket packet = (RawPacket) msg.obj;
                            }
                        } else {
                            // Code 36 without obj posts its own failure notice as code 34, the
                            // same way codes 22 and 23 do.
                            message1.what = 34;
                            message1.obj = "입력한 핀 정보 가져오기 실패";
                            ((MessageHandler) helper0.holder).sendMessage(message1);
                        }
                        break;
                    // Code 38 opens an input dialog only while activity2.eventHandler is null;
                    // eventHandler then holds the shown dialog and serves as that guard, and the
                    // EditText is kept in the activity's inputField.
                    case 38: {
                        SetFragmentActivity activity2 = BluetoothHelper.activity;
                        if (null != activity2 && null == activity2.eventHandler) {
                            BluetoothHelper builder = new BluetoothHelper(activity2.activityRef);
                            AlertController.AlertParams dialogParams = (AlertController.AlertParams) builder.holder;
                            dialogParams.title = "핀입력 팝업";
                            dialogParams.message = "전원버튼을 3번 연속으로 눌러 나오는 핀 번호를 입력 해 주세요.";
                            dialogParams.view = activity2.inputField = new EditText(activity2.activityRef);
                            ConfirmClickListener confirmListener = new ConfirmClickListener(0, activity2);
                            dialogParams.positiveText = "확인";
                            dialogParams.positiveListener = confirmListener;
                            dialogParams.negativeText = "취소";
                            dialogParams.negativeListener = null;
                            dialogParams.dismissListener = new DialogDismissListener(0, activity2);

                            (activity2.eventHandler = builder.build()).show();
                        }
                        break;
                    }
                    case 39:
                        if (null != BluetoothHelper.activity) {
                            BluetoothHelper.activity.showToast("핀 입력에 실패 하였습니다. 다시 연결 해 주시기 바랍니다.", Toast.LENGTH_SHORT);
                        }
                        break;
                    case 40: {
                        // Code 40 shows a toast, starts the session's timeout and then sends the
                        // status request; a false return from sendCommand shows a notice through
                        // the session.
                        SetFragmentActivity activity2 = BluetoothHelper.activity;
                        if (null != activity2) {
                            activity2.showToast("핀 입력에 성공 하였습니다. 기기 정보를 요청 합니다.", Toast.LENGTH_SHORT);
                            BluetoothHelper.getInstance(activity2.appContext);
                            BluetoothSession connection = BluetoothHelper.dialog;
                            connection.startTimeout();
                            if (!connection.sendCommand(AppLog.statusRequest())) {
                                connection.showMessage("연결된 기기가 없어 상태를 확인 할 수 없습니다.");
                            }
                        }
                        break;
                    }
                    case 41:
                        if (null != BluetoothHelper.activity) {
                            BluetoothHelper.activity.onCancelled();
                        }
                        break;
                    default:
                        break;
                }
                // Queued messages with the same what are dropped after handling, except for what
                // 0, so every pending batch of scan results is still delivered.
                if (0 != msg.what) {
                    removeMessages(msg.what);
                }
                break;
            default:
                // Other kinds follow the dialog button pattern of AlertController: what equal to
                // BUTTON1, BUTTON2 or BUTTON_NEUTRAL (-1, -2, -3) calls the OnClickListener in obj
                // with the dialog taken from the weak reference in target, which yields null once
                // the dialog is collected; what 1 dismisses the DialogInterface in obj, and any
                // other what is ignored.
                if (msg.what != DialogInterface.BUTTON1
                        && msg.what != DialogInterface.BUTTON2
                        && msg.what != DialogInterface.BUTTON_NEUTRAL) {
                    if (msg.what == 1) {
                        ((DialogInterface) msg.obj).dismiss();
                    }
                } else {
                    ((DialogInterface.OnClickListener) msg.obj).onClick(((WeakReference<DialogInterface>)this.target).get(), msg.what);
                }
                break;
        }
    }
}
