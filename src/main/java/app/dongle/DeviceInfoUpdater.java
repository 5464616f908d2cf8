package app.dongle;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import checksum.Checksum;
import app.utils.ContentHolder;
import com.pridalia.finkiosk.R;
import com.pridalia.finkiosk.SetFragmentActivity;

/**
 * Two-step task. Mode 0 loads the business info, and any other mode writes it into the fragment's
 * views.
 */
public final class DeviceInfoUpdater implements Runnable {
    
    public final int mode;
    
    public final PaymentSettingsFragment fragment;
    
    public DeviceInfoUpdater(PaymentSettingsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }
    
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Load the business info once, then update the views on the UI thread
                PaymentSettingsFragment fragment = this.fragment;
                // Loads only when mSetting is null. A null result leaves mSetting null, so the
                // next mode 0 run tries the load again.
                if (fragment.mSetting == null) {
                    SetFragmentActivity activity = (SetFragmentActivity) fragment.getActivity();
                    fragment.mSetting = activity.loadBusinessInfo(true);
                    // Both branches hand the view work to runOnUiThread, since Android views may
                    // only be touched on the UI thread.
                    fragment.getActivity().runOnUiThread(new DeviceInfoUpdater(fragment, 1));
                } else {
                    fragment.getActivity().runOnUiThread(new DeviceInfoUpdater(fragment, 1));
                }
                return;
            }
            default: {
                PaymentSettingsFragment fragment = this.fragment;
                View view = fragment.rootView;
                // A fragment without a root view is skipped and nothing is written.
                if (view != null) {
                    // Without mSetting, the edit fields are emptied and the labels show a
                    // placeholder. Values from an earlier load are therefore always overwritten.
                    if (fragment.mSetting != null) {
                        ((EditText) view.findViewById(R.id.RewardRateEdit)).setText(fragment.mSetting.bizNo);
                        ((EditText) fragment.rootView.findViewById(R.id.PhoneNumberEdit)).setText(fragment.mSetting.productNo);
                        ((TextView) fragment.rootView.findViewById(R.id.text_business_name)).setText(fragment.mSetting.businessName);
                        ((TextView) fragment.rootView.findViewById(R.id.text_depositor_name)).setText(fragment.mSetting.businessName);
                        ((TextView) fragment.rootView.findViewById(R.id.text_business_address)).setText(fragment.mSetting.businessAddress);
                        ((TextView) fragment.rootView.findViewById(R.id.text_business_phone)).setText(fragment.mSetting.businessPhone);
                        ((TextView) fragment.rootView.findViewById(R.id.text_fax)).setText(fragment.mSetting.fax);
                    } else {
                        ((EditText) view.findViewById(R.id.RewardRateEdit)).setText("");
                        ((EditText) fragment.rootView.findViewById(R.id.PhoneNumberEdit)).setText("");
                        ((TextView) fragment.rootView.findViewById(R.id.text_business_name)).setText("없음");
                        ((TextView) fragment.rootView.findViewById(R.id.text_depositor_name)).setText("없음");
                        ((TextView) fragment.rootView.findViewById(R.id.text_business_address)).setText("없음");
                        ((TextView) fragment.rootView.findViewById(R.id.text_business_phone)).setText("없음");
                        ((TextView) fragment.rootView.findViewById(R.id.text_fax)).setText("없음");
                    }
                    // TAX_RATE falls back to "10" when unset. The same text fills both the tax and
                    // the VAT rows, whether or not mSetting was loaded.
                    String s2 = Checksum.concat(((SharedPreferences) ContentHolder.getInstance(fragment.appContext).target).getString("TAX_RATE", "10"), "%");
                    ((TextView) fragment.rootView.findViewById(R.id.text_tax_rate)).setText(s2);
                    ((TextView) fragment.rootView.findViewById(R.id.text_vat_rate)).setText(s2);
                }
                return;
            }
        }
    }
}
