/*
 * Background thread with two modes chosen by a code, each building a log file through AppLog from
 * a business number and a product number and passing it to saveLogFile. Mode 0 uses a PayActivity,
 * logs the save result and finishes the activity. Any other mode uses an AppInfoFragment inside a
 * SetFragmentActivity, logs a device summary first and then shows a toast with the outcome. A
 * missing merchant record makes both identifiers the literal Empty.
 */
package app.kiosk.handler;

import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.card.MerchantInfo;
import app.dongle.AppInfoFragment;
import com.pridalia.finkiosk.R;
import com.pridalia.finkiosk.PayActivity;
import com.pridalia.finkiosk.SetFragmentActivity;
import transaction.AppLog;

public final class LogUploadThread extends Thread
{
    public final int mode;
    public final Object target;

    public LogUploadThread(int paramInt, Object paramObject)
    {
        this.mode = paramInt;
        this.target = paramObject;
    }

    @Override
    public final void run()
    {
        switch (this.mode)
        {
        case 0:
        {
            // No Runnable is given to the Thread constructor, so super.run() has nothing to run
            // here.
            super.run();
            PayActivity localPayActivity = (PayActivity)this.target;
            MerchantInfo localMerchantInfo = localPayActivity.merchantInfo;
            String bizNo;
            String productNo;
            if (localMerchantInfo != null)
            {
                bizNo = localMerchantInfo.bizNo;
                productNo = localMerchantInfo.productNo;
            }
            else
            {
                bizNo = "Empty";
                productNo = "Empty";
            }
            boolean bool = AppLog.saveLogFile(AppLog.createLogFile(localPayActivity.activity, bizNo, productNo));
            Log.d(localPayActivity.logTag, "closeWarnningView : ".concat(String.valueOf(bool)));
            // The activity finishes whether or not the save succeeded.
            localPayActivity.finish();
            return;
        }
        default:
        {
            super.run();
            StringBuilder localStringBuilder = new StringBuilder();
            AppInfoFragment localAppInfoFragment = (AppInfoFragment)this.target;
            // loadBusinessInfo(false) supplies the merchant record, and the cast requires the
            // fragment to be attached to a SetFragmentActivity.
            MerchantInfo localMerchantInfo = ((SetFragmentActivity)localAppInfoFragment.getActivity()).loadBusinessInfo(false);
            String bizNo;
            String productNo;
            if (localMerchantInfo != null)
            {
                bizNo = localMerchantInfo.bizNo;
                productNo = localMerchantInfo.productNo;
                localStringBuilder.append("App Status : " + localAppInfoFragment.getResources().getString(R.string.app_name) + "-Release\n");
                localStringBuilder.append("bizNo : " + bizNo + "\n");
                localStringBuilder.append("prodNo : " + productNo + "\n");
                localStringBuilder.append("catId : " + localMerchantInfo.catId + "\n");
                localStringBuilder.append("Device Model : " + Build.MODEL + "\n");
                localStringBuilder.append("OS Ver : " + Build.VERSION.SDK_INT + "\n");
            }
            else
            {
                // With no merchant record the summary stays empty, so an empty string is logged
                // before the file is created.
                bizNo = "Empty";
                productNo = "Empty";
            }
            AppLog.log(localAppInfoFragment.context, localStringBuilder.toString());
            // The toast says the upload is done when saveLogFile returns true, and otherwise says
            // no saved log file exists.
            if (AppLog.saveLogFile(AppLog.createLogFile(localAppInfoFragment.context, bizNo, productNo)))
            {
                ((SetFragmentActivity)localAppInfoFragment.getActivity()).showToast("저장된 로그 업로드가 완료 되었습니다.", Toast.LENGTH_SHORT);
            }
            else
            {
                ((SetFragmentActivity)localAppInfoFragment.getActivity()).showToast("저장된 로그 파일이 없습니다.", Toast.LENGTH_SHORT);
            }
            return;
        }
        }
    }
}
