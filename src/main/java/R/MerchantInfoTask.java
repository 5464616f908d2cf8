/*
 * Fetches terminal and merchant details from the payment host and, on success, starts
 * KeyExchangeTask. onPreExecute builds a SessionData holding a PaymentMessage made from config
 * plus a stage suffix; doInBackground sends buildRequest() and that suffix through PosTransport
 * and copies fixed-offset reply fields into the SessionData. onPostExecute stores the session key
 * in config.track3, hands the results to the listener's activity, saves them and launches the key
 * exchange, or posts an error to handler. The caller must set handler, context and config before
 * execute.
 */
package R;

import app.card.CardResponse;
import app.card.PaymentMessage;
import app.card.SessionData;
import app.kiosk.handler.ActivityHolder;
import app.kiosk.handler.MessageHandler;
import app.utils.ByteUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pridalia.finkiosk.SetFragmentActivity;
import com.pridalia.finkiosk.modules.PosTransport;

public final class MerchantInfoTask extends AsyncTask<String, String, String> 
{
	/**
	 * Receives code 10001 when no reply arrives and 10002 when the host returns a code other than
	 * 0000.
	 */
	public Handler handler;
	public SessionData merchantRequest;
	public Context context;
	public CardResponse config;
	/**
	 * When null, a successful reply is parsed and track3 updated, but nothing is saved and no key
	 * exchange starts.
	 */
	public ActivityHolder listener;

	@Override
	public final void onPreExecute()
	{
		super.onPreExecute();

		Context context = this.context;
		CardResponse config = this.config;

		SessionData request = new SessionData();
		String value = config.extra;

		String prefix = "00";
		String rcode = ByteUtils.spaces(20);
		// track3 is blanked to eight spaces for this request; onPostExecute replaces it with the
		// session key on success, and KeyExchangeTask later sends it in its message.
		config.track3 = ByteUtils.spaces(8);

		StringBuilder builder = new StringBuilder(prefix).
			append(value).append("4320150526").
			append(rcode);

		request.stage = builder.toString();

		// The stage length, 2 + extra length + 10 + 20, is passed to the PaymentMessage
		// constructor; an 8-character extra gives 40.
		int totalSize = builder.length();

		request.session = new PaymentMessage(
			context, null, "DP", "DN", "", config,
			totalSize, 0);

		this.merchantRequest = request;
	}

	@Override
	public final String doInBackground(String... params) 
	{
		SessionData request = this.merchantRequest;
		PaymentMessage base = request.session;

		String msg = base == null ? "" :
				base.buildRequest() + request.stage;

		PosTransport transmitter = PosTransport.getInstance(context);
		byte [] response = transmitter.sendRequest(msg);

		this.publishProgress(params);

		// On no reply the request is cleared here, and onPostExecute clears it again behind its
		// null check before posting 10001.
		if (response == null)
		{
			SessionData temp = this.merchantRequest;

			if (temp != null)
				temp.clear();

			return null;
		}

		else
		{
			SessionData container = this.merchantRequest;
			PaymentMessage parser = container.session;

			parser.parseResponse(response);

			// Fields lie back to back from offset 1062, each start being the previous start plus
			// its width (1062 + 16 = 1078, 1078 + 16 = 1094), up to the 2-byte field ending at
			// 1345; reads whose result is not assigned are discarded.
			container.merchantCode = ByteUtils.decodeEucKr(response, 1062, 16);
			ByteUtils.decodeEucKr(response, 1078, 16);
			ByteUtils.decodeEucKr(response, 1094, 10);
			container.terminalId = ByteUtils.decodeEucKr(response, 1104, 10);
			container.approvalCode = ByteUtils.decodeEucKr(response, 1114, 20);
			container.receiptNo = ByteUtils.decodeEucKr(response, 1134, 40);
			container.track = ByteUtils.decodeEucKr(response, 1174, 12);
			ByteUtils.decodeEucKr(response, 1186, 12);
			ByteUtils.decodeEucKr(response, 1198, 20);

			ByteUtils.decodeEucKr(response, 1218, 5);
			ByteUtils.decodeEucKr(response, 1223, 5);

			ByteUtils.decodeEucKr(response, 1228, 48);
			ByteUtils.decodeEucKr(response, 1276, 48);

			container.pin = ByteUtils.decodeEucKr(response, 1324, 2);
			container.slipNo = ByteUtils.decodeEucKr(response, 1326, 16);
			ByteUtils.decodeEucKr(response, 1342, 1);
			container.authCode = ByteUtils.decodeEucKr(response, 1343, 2);

			// The raw reply is wiped after the fields are copied into the SessionData.
			ByteUtils.wipe(response);
			return "SUCCESS";
		}
	}

	@Override
	public final void onProgressUpdate(String... progress) 
	{
		super.onProgressUpdate(progress);
	}

	@Override
	public final void onPostExecute(String result)
	{
		Handler handler = this.handler;
		super.onPostExecute(result);

		if (result != null && result.equals("SUCCESS"))
		{
			// terminalCode and sessionKey are read from the PaymentMessage after parseResponse ran
			// in doInBackground.
			if("0000".equals((String)this.merchantRequest.session.terminalCode))
			{
				this.config.track3 = (String) this.merchantRequest.session.sessionKey;

				ActivityHolder listener = this.listener;

				if(listener != null)
				{
					SetFragmentActivity activity = listener.activity;

					try
					{
						// The activity receives the SessionData and config before
						// saveTerminalInfo, which runs before the key exchange starts.
						activity.terminalInfo = this.merchantRequest;
						activity.dongleInfo = this.config;

						activity.showToast("\uc0ac\uc5c5\uc7a5 \uc815\ubcf4\ub97c \ubc1b\uc544\uc654\uc2b5\ub2c8\ub2e4. \ud0a4\uad50\ud658\uc744 \uc2dc\uc791 \ud569\ub2c8\ub2e4.", Toast.LENGTH_SHORT);
						activity.saveTerminalInfo();

						SetFragmentActivity target = activity.activityRef;
						CardResponse dongle = activity.dongleInfo;
						MessageHandler handlerRef = activity.messageHandler;

						// dongleInfo here is the config assigned just above, carrying the new
						// track3.
						KeyExchangeTask task = new KeyExchangeTask();
						task.activity = target;
						task.dongleInfo = dongle;
						task.handler = handlerRef;

						task.execute(null, null, null);
					}

					catch(Exception e)
					{
						activity.showToast("\uc11c\ubc84\ub85c \ubd80\ud130 \uc0ac\uc5c5\uc7a5 \uc815\ubcf4 \uac00\uc838\uc624\uae30\ub97c \uc2e4\ud328 \ud558\uc600\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc778\uc99d \ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.", Toast.LENGTH_SHORT);
					}
				}
			}

			else
			{
				Message handle = new Message();
				handle.what = 10002;
				// On a non-0000 code the first 16-byte reply field, stored as merchantCode, is
				// shown as the message text.
				handle.obj = "\uac00\ub9f9\uc810\uc815\ubcf4\ub2e4\uc6b4\ub85c\ub4dc\uc2e4\ud328. \nCODE : " + ((String) this.merchantRequest.session.terminalCode) + "\nMSG : " + ((String) this.merchantRequest.merchantCode);

				handler.sendMessage(handle);

				SessionData request = this.merchantRequest;

				if(request != null)
					request.clear();
			}
		}

		else
		{
			SessionData request = this.merchantRequest;

			if(request != null)
				request.clear();

			Message handle = new Message();
			handle.what = 10001;
			handle.obj = "PayHost\ub85c \ubd80\ud130 \uac12\uc744 \ubc1b\uc544\uc624\uc9c0 \ubabb\ud558\uc600\uc2b5\ub2c8\ub2e4\n\uc778\ud130\ub137 \uc0c1\ud0dc\ub97c \ud655\uc778 \ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.";

			handler.sendMessage(handle);
		}

	}
}
