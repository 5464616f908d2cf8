/*
 * Settings screen for payment options. Three switches save VAT, tax and tax-included flags to
 * shared preferences as soon as they are tapped. A row opens a number-picker dialog, and its
 * choice is saved as the tax rate. A save button checks the business and product numbers, then
 * writes them into the connected reader's info and runs a merchant-info task. Every clickable
 * view, including the dialog's own buttons, reports to the single onClick, which dispatches on the
 * view id. Text sizes scale with the activity's screen dimensions and are applied again when the
 * configuration changes.
 */
package app.dongle;

import app.card.MerchantInfo;
import app.card.CardResponse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.kiosk.handler.ActivityHolder;
import app.kiosk.ui.NumberPickerDialog;
import R.MerchantInfoTask;
import checksum.Checksum;
import app.utils.ByteUtils;
import app.utils.ContentHolder;
import app.utils.HexTextUtils;
import com.pridalia.finkiosk.R;
import com.pridalia.finkiosk.SetFragmentActivity;
import com.pridalia.finkiosk.modules.USBController;

public class PaymentSettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Taken from the hosting SetFragmentActivity and passed to ContentHolder.getInstance for every
     * preference read and write.
     */
    public Context appContext;
    public EditText businessNumberInput;
    public InputMethodManager inputMethodManager;
    public MerchantInfo mSetting;
    public EditText productNumberInput;
    public View rootView;
    /**
     * Set by the taxRateRow branch; the dialog's save and cancel branches dismiss it if it is
     * showing and then set it back to null.
     */
    public NumberPickerDialog rateDlg;
    public FrameLayout taxRate;
    public LinearLayout taxlayout;
    /**
     * Base size computed in applyTextSizes; headers use 1.4 times it and labels 1.2 times.
     */
    public float textSize = 0.0f;
    public Switch vatbtn;
    public Switch voucherbtn;
    public Switch voucherincludebtn;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_payment, container, false);
        this.rootView = rootView;
        // The host must be a SetFragmentActivity, or this cast throws ClassCastException.
        this.appContext = ((SetFragmentActivity) getActivity()).appContext;
        this.inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // applyTextSizes looks up views through rootView, so it must run after rootView is
        // assigned above.
        applyTextSizes();
        Button saveButton = this.rootView.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        ((LinearLayout) this.rootView.findViewById(R.id.taxRateRow)).setOnClickListener(this);
        this.vatbtn = this.rootView.findViewById(R.id.vatbtn);
        this.vatbtn.setOnClickListener(this);
        this.voucherbtn = this.rootView.findViewById(R.id.voucherbtn);
        this.voucherbtn.setOnClickListener(this);
        this.voucherincludebtn = this.rootView.findViewById(R.id.voucherincludebtn);
        this.voucherincludebtn.setOnClickListener(this);
        this.businessNumberInput = this.rootView.findViewById(R.id.bNumberInput);
        this.productNumberInput = this.rootView.findViewById(R.id.pNumberInput);
        this.rootView.findViewById(R.id.deleteBNumber).setOnClickListener(this);
        this.rootView.findViewById(R.id.deletePNumber).setOnClickListener(this);
        // Switch states come from the SharedPreferences in ContentHolder.target, and each defaults
        // to true when it has never been saved.
        this.vatbtn.setChecked(((SharedPreferences) ContentHolder.getInstance(this.appContext).target).getBoolean("USE_VAT", true));
        this.voucherbtn.setChecked(((SharedPreferences) ContentHolder.getInstance(this.appContext).target).getBoolean("IS_TAX", true));
        this.voucherincludebtn.setChecked(((SharedPreferences) ContentHolder.getInstance(this.appContext).target).getBoolean("IS_TAX_INCLUDE", true));
        this.taxRate = this.rootView.findViewById(R.id.taxRateContainer);
        this.taxlayout = this.rootView.findViewById(R.id.tax_layout);
        // taxRate and taxlayout are looked up just above because SetTaxLayout reads them together
        // with vatbtn.
        SetTaxLayout();
        return this.rootView;
    }

    public final void applyTextSizes() {
        // Orientation 1 is portrait, where the screen height is used; otherwise the width is used.
        // For example, a screenHeight of 1920 gives a base of 24, so headers get 33.6 and labels
        // 28.8.
        if (1 == getResources().getConfiguration().orientation) {
            this.textSize = SetFragmentActivity.screenHeight / 80.0f;
        } else {
            this.textSize = SetFragmentActivity.screenWidth / 80.0f;
        }
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_header), this.textSize * 1.4f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_label_018c), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.merchant_name_value), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_label_0190), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.taxRateticketValue), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_tax_title), this.textSize * 1.4f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_bnumber_title), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.bNumberInput), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_pnumber_title), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.pNumberInput), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((Button) this.rootView.findViewById(R.id.saveButton), this.textSize * 1.4f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_merchant_header), this.textSize * 1.4f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_label_0187), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_label_0186), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_label_0189), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_label_0188), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_label_0184), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_label_0183), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_label_018b), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_label_018a), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_label_018b), this.textSize * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.payment_label_018a), this.textSize * 1.2f);
    }

    @Override
    public final void onClick(View v) {
        // Ids of the fragment's own views and of the tax-rate dialog's buttons both arrive here;
        // the nested switch under default handles the remaining ids.
        int id2 = v.getId();
        switch (id2) {
            case R.id.deleteBNumber:
                EditText editText = this.rootView.findViewById(R.id.bNumberInput);
                editText.setText("");
                return;
            case R.id.deletePNumber:
                EditText editText2 = this.rootView.findViewById(R.id.pNumberInput);
                editText2.setText("");
                return;
            case R.id.saveButton:
                String businessnumber = this.businessNumberInput.getText().toString();
                String productnumber = this.productNumberInput.getText().toString();
                // Empty fields are checked first, then length. A 9-character business number with
                // a 10-character product number passes the empty check but fails the length check,
                // so only the second toast shows.
                if (ByteUtils.isEmpty(businessnumber) || ByteUtils.isEmpty(productnumber)) {
                    SetFragmentActivity parent = (SetFragmentActivity) getActivity();
                    parent.showToast("사업자 번호 또는 제품번호가 입력되지 않았습니다.", Toast.LENGTH_SHORT);
                    return;
                } else if (10 > businessnumber.length() || 10 > productnumber.length()) {
                    SetFragmentActivity parent2 = (SetFragmentActivity) getActivity();
                    parent2.showToast("사업자 번호 또는 제품번호가 잘못 입력 되었습니다.", Toast.LENGTH_SHORT);
                    return;
                } else {
                    if (((SetFragmentActivity) getActivity()).loaded) {
                        // This runs only when the activity reports loaded. toggleSoftInput
                        // flips the soft keyboard between shown and hidden.
                        this.inputMethodManager.toggleSoftInput(1, 0);
                    }
                    // The inputs are read again here; they hold the same text that passed
                    // validation above.
                    String businessnumber2 = this.businessNumberInput.getText().toString();
                    String productnumber2 = this.productNumberInput.getText().toString();
                    SetFragmentActivity parent3 = (SetFragmentActivity) getActivity();
                    // Nothing is sent without a connected reader; the toast asks the user to
                    // connect one and try again.
                    if (!USBController.getInstance(parent3.appContext).isConnected()) {
                        parent3.showToast("연결된 리더기가 없어 인증하기에 실패 하였습니다.\n리더기 연결 후 진행 해 주시기 바랍니다.", Toast.LENGTH_LONG);
                        return;
                    }
                    CardResponse readerInfo = parent3.dongleInfo;
                    // dongleInfo must already have been received from the reader, or the save
                    // stops here with a toast.
                    if (readerInfo == null) {
                        parent3.showToast("리더기로부터 정보를 받아오지 않았습니다\n리더기 정보 확인 후 진행 해 주시기 바랍니다.", Toast.LENGTH_LONG);
                        return;
                    }
                    // The entered numbers go into the reader info object itself. task.config below
                    // receives that same object, so the task carries them.
                    readerInfo.extra = businessnumber2;
                    readerInfo.productNumber = productnumber2;
                    // The task gets the activity's context reference, its message handler and an
                    // ActivityHolder wrapping the activity as listener. execute is called with
                    // three null strings.
                    MerchantInfoTask task = new MerchantInfoTask();
                    task.context = parent3.activityRef;
                    task.config = parent3.dongleInfo;
                    task.handler = parent3.messageHandler;
                    task.listener = new ActivityHolder(parent3);
                    task.execute(new String[]{null, null, null});
                    return;
                }
            case R.id.saveTaxRate:
                // The picker value is an index from 0 to 98 into displayedValues, which hold 1 to
                // 99, so index 9 saves the string 10.
                ContentHolder.getInstance(this.appContext).savePreference("TAX_RATE", this.rateDlg.displayedValues[this.rateDlg.picker.getValue()]);
                // Reads the saved rate back, defaulting to 10 if absent, and appends a percent
                // sign, for example 10%. Both the rate row and the ticket value show this text.
                String strRate = Checksum.concat(((SharedPreferences) ContentHolder.getInstance(this.appContext).target).getString("TAX_RATE", "10"), "%");
                ((TextView) this.rootView.findViewById(R.id.taxRateValue)).setText(strRate);
                ((TextView) this.rootView.findViewById(R.id.taxRateticketValue)).setText(strRate);
                // The dialog is dismissed if still visible and the reference is dropped, so the
                // next tap on the row builds a fresh dialog.
                if (this.rateDlg.isShowing()) {
                    this.rateDlg.dismiss();
                }
                this.rateDlg = null;
                return;
            default:
                switch (id2) {
                    case R.id.taxRateCancelTextView:
                        if (this.rateDlg.isShowing()) {
                            this.rateDlg.dismiss();
                        }
                        this.rateDlg = null;
                        return;
                    case R.id.taxRateRow:
                        NumberPickerDialog numberPickerDialog = this.rateDlg;
                        // A dialog left over from an earlier tap is dismissed before a new one
                        // replaces it.
                        if (numberPickerDialog != null && numberPickerDialog.isShowing()) {
                            this.rateDlg.dismiss();
                        }
                        Context mContext = requireContext();
                        this.rateDlg = new NumberPickerDialog(mContext);
                        // Entry i holds the string of i + 1, giving 1 to 99.
                        this.rateDlg.displayedValues = new String[99];
                        for (int i = 0; i < 99; i++) {
                            this.rateDlg.displayedValues[i] = String.valueOf(i + 1);
                        }
                        // Feature 1 is the no-title window feature, which must be requested before
                        // setContentView below.
                        this.rateDlg.getWindow().requestFeature(1);
                        // A ColorDrawable of 0 is fully transparent, so only the dialog layout's
                        // own background shows.
                        this.rateDlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        // Flag 2 is dim-behind. It is cleared on the window, then set again
                        // through the attributes with a 0.4 dim amount. Gravity 17 centers the
                        // window, and a width and height of -1 fill the parent.
                        this.rateDlg.getWindow().clearFlags(2);
                        WindowManager.LayoutParams winparams = this.rateDlg.getWindow().getAttributes();
                        winparams.gravity = 17;
                        winparams.flags = 2;
                        winparams.dimAmount = 0.4f;
                        winparams.width = -1;
                        winparams.height = -1;
                        this.rateDlg.getWindow().setAttributes(winparams);
                        this.rateDlg.setContentView(R.layout.dialog_taxrate);
                        this.rateDlg.container = this.rateDlg.findViewById(R.id.alertTitleL);
                        this.rateDlg.picker = (NumberPicker) this.rateDlg.findViewById(R.id.taxRateDlgNumberPicker);
                        // The range 0 to 98 matches the 99 displayed values. The picker always
                        // starts at index 9, shown as 10, whatever rate is currently saved.
                        this.rateDlg.picker.setMinValue(0);
                        this.rateDlg.picker.setMaxValue(98);
                        this.rateDlg.picker.setDisplayedValues(this.rateDlg.displayedValues);
                        this.rateDlg.picker.setValue(9);
                        this.rateDlg.setCancelable(true);
                        View layout = this.rateDlg.container;
                        // Usable window width, excluding system bars on API 30+
                        int width;
                        if (Build.VERSION.SDK_INT >= 30) {
                            WindowMetrics windowMetrics = this.rateDlg.getWindow().getWindowManager().getCurrentWindowMetrics();
                            Insets insets = windowMetrics.getWindowInsets()
                                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                            width = windowMetrics.getBounds().width() - insets.left - insets.right;
                        } else {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            this.rateDlg.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            width = displayMetrics.widthPixels;
                        }
                        ViewGroup.LayoutParams lp = layout.getLayoutParams();
                        if (1 == mContext.getResources().getConfiguration().orientation) {
                            // The dialog content takes two thirds of the width in portrait and
                            // half in landscape. The division happens before the multiplication,
                            // so a width of 1080 gives 720 and a width of 1000 gives 666.
                            lp.width = (width / 3) * 2;
                        } else {
                            lp.width = width / 2;
                        }
                        layout.setLayoutParams(lp);
                        // Both dialog buttons route back to this fragment's onClick, which handles
                        // saveTaxRate and taxRateCancelTextView.
                        this.rateDlg.findViewById(R.id.taxRateCancelTextView).setOnClickListener(this);
                        this.rateDlg.findViewById(R.id.saveTaxRate).setOnClickListener(this);
                        this.rateDlg.show();
                        return;
                    case R.id.voucherbtn: {
                        ContentHolder holder = ContentHolder.getInstance(this.appContext);
                        boolean checked = this.voucherbtn.isChecked();
                        SharedPreferences.Editor editor = ((SharedPreferences) holder.target).edit();
                        editor.putBoolean("IS_TAX", checked);
                        // commit writes the preference synchronously, so the flag is stored before
                        // the click handler returns.
                        editor.commit();
                        return;
                    }
                    case R.id.vatbtn: {
                        this.vatbtn.isChecked();
                        ContentHolder holder = ContentHolder.getInstance(this.appContext);
                        boolean checked = this.vatbtn.isChecked();
                        SharedPreferences.Editor editor = ((SharedPreferences) holder.target).edit();
                        editor.putBoolean("USE_VAT", checked);
                        editor.commit();
                        // The tax-rate row is shown or hidden to match the new VAT state.
                        SetTaxLayout();
                        return;
                    }
                    case R.id.voucherincludebtn: {
                        ContentHolder holder = ContentHolder.getInstance(this.appContext);
                        boolean checked = this.voucherincludebtn.isChecked();
                        SharedPreferences.Editor editor = ((SharedPreferences) holder.target).edit();
                        editor.putBoolean("IS_TAX_INCLUDE", checked);
                        editor.commit();
                        return;
                    }
                    default:
                        return;
                }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newconfig) {
        // Sets the flag the base Fragment lifecycle methods set, in place of a super call, then
        // resizes text for the new orientation.
        mCalled = true;
        applyTextSizes();
    }

    @Override
    public final void onResume() {
        mCalled = true;
        SetFragmentActivity acc = (SetFragmentActivity) getActivity();
        acc.updateTitle("결제설정");
        // On each resume, a DeviceInfoUpdater built with this fragment and 0 is posted to the UI
        // thread.
        getActivity().runOnUiThread(new DeviceInfoUpdater(this, 0));
    }

    public final void SetTaxLayout() {
        // With VAT on, the tax-rate container is hidden and made unclickable, and the tax layout
        // uses the first ticket background. With VAT off, the container is shown and clickable,
        // and the layout uses the second background.
        if (this.vatbtn.isChecked()) {
            this.taxRate.setVisibility(View.GONE);
            this.taxRate.setClickable(false);
            this.taxlayout.setBackgroundResource(R.drawable.ticket_taxrow1);
            return;
        }
        this.taxRate.setVisibility(View.VISIBLE);
        this.taxRate.setClickable(true);
        this.taxlayout.setBackgroundResource(R.drawable.ticket_taxrow2);
    }
}
