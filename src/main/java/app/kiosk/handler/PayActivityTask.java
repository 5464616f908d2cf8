/*
 * Runnable that performs one step of the payment screen's flow on a PayActivity, chosen by an
 * action code. Codes 0 and 1 hide or refresh the card dialog, and codes 2 and 4 show error
 * messages. Codes 3 and 5 start a payment with or without signature data, 6 reports a failure back
 * to the caller, 7 opens the response URL and finishes, and any other code shows the main layout
 * and card dialog. Case 3 posts a case 2 task to the UI thread when there is no signature.
 */
package app.kiosk.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.utils.ByteUtils;
import com.pridalia.finkiosk.PayActivity;
import transaction.AppLog;

public final class PayActivityTask implements Runnable
{
    public final int action;
    public final PayActivity activity;

    public PayActivityTask(PayActivity paramPayActivity, int paramInt)
    {
        this.action = paramInt;
        this.activity = paramPayActivity;
    }

    /**
     * Hides the card dialog if one exists; nothing else changes.
     */
    private void onStart()
    {
        View localView = this.activity.cardDialog;
        if (localView != null)
            localView.setVisibility(View.GONE);
    }

    /**
     * If the dialog exists, its progress text is updated only for a non-empty uiMessage. The
     * progress timer is always restarted with dongleStatusCode.
     */
    private void onStop()
    {
        PayActivity localPayActivity = this.activity;
        if (localPayActivity.cardDialog != null)
        {
            if (!ByteUtils.isEmpty(localPayActivity.uiMessage))
                localPayActivity.cardDialog.setProgress(localPayActivity.uiMessage);
            localPayActivity.cardDialog.setProgressTimer(localPayActivity.dongleStatusCode);
        }
    }

    @Override
    public final void run()
    {
        switch (this.action)
        {
        case 0:
            onStart();
            return;
        case 1:
            onStop();
            return;
        case 2:
            // The signing flag is cleared before the invalid signature message is shown.
            AppLog.signInProgress = false;
            this.activity.showMessage("잘못된 사인 데이터 입니다.", 0);
            return;
        case 3:
        {
            PayActivity localPayActivity = this.activity;
            // The current payment's card number is passed to convertSignature, and the result is
            // the signature data sent with the payment.
            String str = localPayActivity.currentPayment.cardNumber;
            String maskedStr = localPayActivity.cardMasker.convertSignature(str);
            // A blank pad gives no data: it is reported and the pad stays up for signing.
            if (maskedStr.isEmpty())
            {
                localPayActivity.runOnUiThread(new PayActivityTask(localPayActivity, 2));
                return;
            }
            // Message 10005 is queued 100 ms ahead. uiMessage is set before updateUiMessage so the
            // update shows the new text. Payment starts with the encoded signature, which goes after
            // the request; the card data comes from the card record.
            localPayActivity.handler.sendEmptyMessageDelayed(10005, 100L);
            localPayActivity.uiMessage = "결제 정보를 전달 중 입니다.";
            localPayActivity.updateUiMessage();
            localPayActivity.startPayment(maskedStr);
            return;
        }
        case 4:
            this.activity.showMessage("잘못된 번호가 입력 되었습니다. 다시 업력 해 주시기 바랍니다. ", 0);
            return;
        case 5:
        {
            PayActivity localPayActivity = this.activity;
            localPayActivity.uiMessage = "결제 정보를 전달 중 입니다.";
            localPayActivity.updateUiMessage();
            // Same as the end of case 3 but with no signature: an empty string is passed and no
            // delayed message is queued.
            localPayActivity.startPayment("");
            return;
        }
        case 6:
            // The failure callback, with the status message and code 60000, is sent only when
            // schemeParams is set.
            if (this.activity.schemeParams != null)
                this.activity.callbackPayFail(this.activity.statusMessage, 60000);
            return;
        case 7:
        {
            PayActivity localPayActivity = this.activity;
            try
            {
                AppLog.log(localPayActivity.activity, "[Response_Scheme] : " + localPayActivity.responseUrl);
                // If no app can handle the URL, the rest of this try is skipped, so the scheme
                // data is kept.
                localPayActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(localPayActivity.responseUrl)));
                // After a successful launch, the sensitive scheme data is cleared and both scheme
                // references are dropped before the activity finishes.
                if (localPayActivity.schemeParams != null)
                    localPayActivity.schemeParams.clearSensitiveData();
                localPayActivity.schemeParams = null;
                if (localPayActivity.schemeUri != null)
                    localPayActivity.schemeUri = null;
                if (!localPayActivity.isFinishing())
                    localPayActivity.finish();
            }
            catch (ActivityNotFoundException localActivityNotFoundException)
            {
                localPayActivity.showMessage("호출앱을 찾을 수 없습니다. 호출앱의 Scheme 또는 Host 값이 적합한지 확인 바랍니다.", 1);
                // When the URL cannot be opened, onTimeout runs only if a retry is allowed and the
                // response had succeeded.
                if ((localPayActivity.isRetryAllowed()) && (localPayActivity.responseSuccess))
                    localPayActivity.onTimeout();
            }
            return;
        }
        default:
        {
            PayActivity localPayActivity = this.activity;
            View localView = localPayActivity.mainLayout;
            if (localView != null)
                localView.setVisibility(View.VISIBLE);
            // The card dialog is created on demand. It is shown, titled and given a message only
            // if it exists afterwards.
            if (localPayActivity.cardDialog == null)
                localPayActivity.showCardDialog();
            View localDialogView = localPayActivity.cardDialog;
            if (localDialogView != null)
            {
                localDialogView.setVisibility(View.VISIBLE);
                // The title is set only for a non-empty payTypeLabel, but any non-null message,
                // even an empty one, goes to setProgress.
                if (!ByteUtils.isEmpty(localPayActivity.payTypeLabel))
                    localPayActivity.cardDialog.setTitle(localPayActivity.payTypeLabel);
                String localMessage = localPayActivity.uiMessage;
                if (localMessage != null)
                    localPayActivity.cardDialog.setProgress(localMessage);
            }
            return;
        }
        }
    }
}
