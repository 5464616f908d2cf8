/*
 * Runnable that performs one UI step of the settings activity, chosen by an action code. Code 0
 * replaces any open dialog with a date warning, and 1 hides the loading overlay. Code 2 either
 * finishes the activity after a pending shutdown or refreshes the current screen's connection
 * info. Code 3 asks the USB controller for a verify check, 4 refreshes a transaction history
 * fragment, and any other code refreshes a payment settings fragment.
 */
package app.kiosk.handler;

import app.dongle.DeviceInfoFragment;
import app.dongle.DeviceInfoUpdater;
import app.dongle.PaymentSettingsFragment;
import app.dongle.TransactionHistoryFragment;
import app.kiosk.util.RefreshRunnable;
import androidx.appcompat.app.AlertController;
import app.utils.ContentHolder;
import com.pridalia.finkiosk.R;
import com.pridalia.finkiosk.SetFragmentActivity;
import com.pridalia.finkiosk.fragments.DashBoardFragment;
import com.pridalia.finkiosk.modules.BluetoothHelper;
import com.pridalia.finkiosk.modules.USBController;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public final class SetFragmentTask implements Runnable
{
    public final int action;
    public final SetFragmentActivity activity;

    public SetFragmentTask(SetFragmentActivity paramSetFragmentActivity, int paramInt)
    {
        this.action = paramInt;
        this.activity = paramSetFragmentActivity;
    }

    @Override
    public final void run()
    {
        switch (this.action)
        {
        case 0:
        {
            // Any existing dialog is dismissed if showing and the field is cleared before the new
            // dialog is stored, so only one dialog is held at a time.
            Dialog localDialog = this.activity.dialogTask;
            if (localDialog != null)
            {
                if (localDialog.isShowing())
                    this.activity.dialogTask.dismiss();
                this.activity.dialogTask = null;
            }
            BluetoothHelper localBluetoothHelper = new BluetoothHelper(this.activity.activityRef, R.style.AlertDialogTheme);
            // The helper's holder is used as alert parameters. Title, message and a confirm button
            // that only dismisses are set on it before build.
            AlertController.AlertParams localAlertParams = (AlertController.AlertParams)localBluetoothHelper.holder;
            localAlertParams.title = "날짜경고";
            localAlertParams.message = "잘못된 날짜가 입력되었습니다. 시작 날짜와 종료 날짜를 확인 해 주시기 바랍니다.";
            DismissClickListener localDismissClickListener = new DismissClickListener();
            localAlertParams.positiveText = "확인";
            localAlertParams.positiveListener = localDismissClickListener;
            this.activity.dialogTask = localBluetoothHelper.build();
            this.activity.dialogTask.show();
            return;
        }
        case 1:
            ((TextView)this.activity.findViewById(R.id.loading_text)).setVisibility(View.GONE);
            ((RelativeLayout)this.activity.findViewById(R.id.loading_layout)).setVisibility(View.GONE);
            return;
        case 2:
            // A SHUT_DOWN value of 1 (0 when the key is absent) is reset to 0 with a synchronous
            // commit before the activity finishes, so the next check does not finish again.
            if (1 == ((SharedPreferences)ContentHolder.getInstance(this.activity.appContext).target).getInt("SHUT_DOWN", 0))
            {
                SharedPreferences.Editor localEditor = ((SharedPreferences)ContentHolder.getInstance(this.activity.appContext).target).edit();
                localEditor.putInt("SHUT_DOWN", 0);
                localEditor.commit();
                this.activity.finish();
            }
            else if (this.activity.currentScreen.equals("DeviceSet"))
            {
                ((DeviceInfoFragment)this.activity.currentFragment).refreshDongleInfo();
            }
            else if (this.activity.currentScreen.equals("DashBoard"))
            {
                ((DashBoardFragment)this.activity.currentFragment).showConnectionStatus();
            }
            return;
        case 3:
            USBController.getInstance(this.activity.appContext).sendCommandCheckVerify();
            return;
        case 4:
        {
            Fragment localFragment = this.activity.fragmentManager.findFragmentById(R.id.main_screen_layout);
            // The fragment in the main screen layout is matched by simple class name, so only an
            // added TransactionHistoryFragment is refreshed.
            if ((localFragment.isAdded()) && (TransactionHistoryFragment.class.getSimpleName().equals(localFragment.getClass().getSimpleName())))
            {
                TransactionHistoryFragment localTransactionHistoryFragment = (TransactionHistoryFragment)localFragment;
                // The refresh runs as RefreshRunnable code 4, posted to the fragment's activity UI
                // thread.
                localTransactionHistoryFragment.getActivity().runOnUiThread(new RefreshRunnable(4, localTransactionHistoryFragment));
            }
            return;
        }
        default:
        {
            Fragment localFragment = this.activity.fragmentManager.findFragmentById(R.id.main_screen_layout);
            if ((localFragment.isAdded()) && (PaymentSettingsFragment.class.getSimpleName().equals(localFragment.getClass().getSimpleName())))
            {
                PaymentSettingsFragment localPaymentSettingsFragment = (PaymentSettingsFragment)localFragment;
                // The cached business replaces mSetting only when present; otherwise the
                // fragment keeps its current one.
                if (this.activity.cachedBusiness != null)
                    localPaymentSettingsFragment.mSetting = this.activity.cachedBusiness;
                // DeviceInfoUpdater code 0 is then posted to the UI thread to update the fragment.
                localPaymentSettingsFragment.getActivity().runOnUiThread(new DeviceInfoUpdater(localPaymentSettingsFragment, 0));
            }
            return;
        }
        }
    }
}
