/*
 * Runs one key-exchange request to the payment host on an AsyncTask and hands the returned key
 * block to the USB dongle. onPreExecute builds session on the UI thread: a callback suffix sent
 * after the request, and a PaymentMessage that is either assembled field by field for the "blup"
 * and "usb" connection kinds or built by its constructor otherwise. doInBackground sends the text
 * through PosTransport, parses the reply and copies a message and a Base64 key block into session.
 * onPostExecute passes the key block to USBController or posts an error to handler, so activity,
 * dongleInfo and handler must be set before execute.
 */
package R;

import app.card.ActionModeHolder;
import app.card.CardResponse;
import app.card.PaymentMessage;
import checksum.Checksum;
import app.kiosk.handler.FieldFormatter;
import app.kiosk.handler.MessageHandler;
import app.utils.ByteUtils;
import app.utils.ContentHolder;

import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.pridalia.finkiosk.SetFragmentActivity;
import com.pridalia.finkiosk.modules.PosTransport;
import com.pridalia.finkiosk.modules.USBController;

public final class KeyExchangeTask extends AsyncTask<String, String, String>
{
	/**
	 * Set by the caller before execute; used to read the connection-kind preference and to look up
	 * PosTransport and USBController.
	 */
	public SetFragmentActivity activity;
	/**
	 * Must be non-null before execute, since onPreExecute reads its fields without a check; on
	 * success it is stored on USBController.
	 */
	public CardResponse dongleInfo = null;
	/**
	 * Replaced in onPreExecute and read by the later steps: items holds the PaymentMessage,
	 * callback the appended suffix, context the reply message and menuMap the decoded key block.
	 */
	public ActionModeHolder session;
	/**
	 * Receives the error messages with what codes 10000, 10001 and 10002; a null handler makes
	 * those paths throw NullPointerException.
	 */
	public MessageHandler handler = null;

	@Override
	public final void onPreExecute()
	{
		super.onPreExecute();

		SetFragmentActivity activity = this.activity;

		String extra = dongleInfo.extra;
		String rcode = dongleInfo.resultSubCode;

		// An empty sub code is replaced by "00" before it goes into the callback string.
		if(rcode.isEmpty())
			rcode = "00";

		String odate = ByteUtils.spaces(20);

		ActionModeHolder holder = new ActionModeHolder();

		StringBuilder prefix = new StringBuilder("AU");
		FieldFormatter.append(prefix, extra, "4320150526", rcode, odate);
		// The callback string is appended after buildRequest() in doInBackground, and its length
		// feeds the request length in both branches.
		holder.callback = prefix.append("0000").toString();

		String method = ContentHolder.getInstance(activity).getPreference("DONGLE_CONNECT_KIND");

		// With no stored preference the kind becomes "notuse", which takes the constructor-built
		// message in the else branch.
		if(method.isEmpty())
			method = "notuse";

		if("blup".equals(method) || "usb".equals(method))
		{
			String result = dongleInfo.resultCode;
			int totalSize = ((String)holder.callback).length();

			PaymentMessage base = new PaymentMessage();

			base.tag = PaymentMessage.class.getSimpleName();
			base.owner = activity;

            String cardData = dongleInfo.cardNumber;
            String expiry = dongleInfo.track2;
            String password = dongleInfo.payload;
            String validCard = "";
            String track1;

            // Six spaces are appended to track2 before it is fitted and checksummed, so the
            // checksum covers the padded text.
            expiry += ByteUtils.spaces(6);

            if (TextUtils.isEmpty(validCard))
                track1 = FieldFormatter.fitLength(expiry, 344, Checksum.compute(expiry));

            else
                track1 = "";

            String header = "$PS" + result + cardData + password + "#POS4FINPAYA1101" + ByteUtils.spaces(5);
            String empty = ByteUtils.spaces(44);
            String emptyB = ByteUtils.spaces(344);
            String emptyC = ByteUtils.spaces(16);
            String emptyD = ByteUtils.spaces(10);
            String emptyE = ByteUtils.spaces(70);

            String dongleTXID = new String();

            // the declared length covers the request prefix plus 120 bytes
            int dataLength = 120;
            dataLength += totalSize;

            // Zero-padded to four digits: a callback of 50 characters gives 120 + 50 = 170 and the
            // field "0170".
            String length = String.format("%04d", dataLength);
            String odate1 = "A5DN";

            TextUtils.isEmpty("DN");

            String codeId = "DU";

            if (TextUtils.isEmpty(codeId))
                codeId = "DP";

            String codeSt = null;

            if(TextUtils.isEmpty(codeSt))
                codeSt = " ";

            String svcflag = "S";
            String odate2 = dongleInfo.track3;
            String deviceCode = dongleInfo.productNumber;
            String time = ByteUtils.timestamp();
            String odate3 = ByteUtils.spaces(1);
            String odate4 = ByteUtils.spaces(4);
            String authCode = FieldFormatter.fitLength(password, 20, Checksum.compute(password));
            String point = ByteUtils.spaces(12);
            String odate5 = ByteUtils.spaces(19);

            // The order of appends fixes each field's position in the message, so reordering or
            // resizing any piece moves every later field.
            StringBuilder sb = new StringBuilder();
            sb.append("01");
            sb.append(header);
            sb.append(track1);
            sb.append(empty);
            sb.append(emptyB);

            FieldFormatter.append(sb, "00", emptyC, "FINKIOSK01", emptyD);
            FieldFormatter.append(sb, extra, emptyE, length, odate1);
            FieldFormatter.append(sb, codeId, codeSt, svcflag, odate2);
            // The message ends with the product number, a fixed 20-character label and the current
            // timestamp.
            base.message = sb.append(deviceCode).append("FDK_TEST  FDK_IT00  ").append(time).toString();

            // The trailer is kept apart from message; its only part not made of spaces is
            // authCode, built from the payload and its checksum.
            base.trailer = odate3 + odate4 + authCode + point + odate5;

            holder.items = base;
        }

		else
        {
            int length = ((String)holder.callback).length();

            // Other connection kinds let the PaymentMessage constructor build the request from
            // dongleInfo, with the callback length passed in.
            holder.items = new PaymentMessage(activity, null, "DU", "DN", "",
                dongleInfo, length, 0);
        }

		session = holder;
	}

	@Override
	public final String doInBackground(String... params)
	{
		PaymentMessage message = (PaymentMessage) this.session.items;
		// The request is the message text followed by the callback suffix; a null message gives an
		// empty query.
		String query = message == null ? "" : (message.buildRequest() + (String) session.callback);

		// Only the length is logged: the request carries the card number and the PIN block.
		if (message != null)
			Log.e("FDKServerAuthItem", "\uc1a1\uc2e0\uc804\ubb38 => " + query.length());

		PosTransport transmitter = PosTransport.getInstance(activity);
		// A null return from sendRequest is treated as a failed connection.
		byte [] response = transmitter.sendRequest(query);

        publishProgress(params);

		if (response == null)
        {
            // Posts code 10000 here; the null result also makes onPostExecute post 10001, so the
            // handler receives both messages.
            Message handle = new Message();
            handle.what = 10000;
            handle.obj = "\uc11c\ubc84\uc640 \ud1b5\uc2e0 \uc2e4\ud328";
            handler.sendMessage(handle);

            return null;
        }

		else
        {
            ActionModeHolder container = this.session;
			PaymentMessage parser = (PaymentMessage) container.items;
            // terminalCode, checked below and in onPostExecute, is read from this parser after
            // parseResponse.
            parser.parseResponse(response);

            // response fields start at offset 1062
            int offset = 1062;

            // The first 16 bytes are kept as the reply message shown on failure; the next 16 are
            // read and dropped, moving the offset to 1094.
            container.context = ByteUtils.decodeEucKr(response, offset, 16);
            offset += 16;

            ByteUtils.decodeEucKr(response, offset, 16);
            offset += 16;

            // Only a 0000 reply carries the key block: after a 2-byte field comes a 4-digit
            // decimal length and then that many Base64 characters.
            if (((String)parser.terminalCode).equals("0000"))
            {
                ByteUtils.decodeEucKr(response, offset, 2);
                offset += 2;

                int size = 4;

                String base = ByteUtils.decodeEucKr(response, offset, size);
                offset += size;

                // A non-numeric length throws NumberFormatException out of doInBackground.
                size = Integer.valueOf(base);

                // Rejects a negative length or one past the buffer end: with a 1100-byte reply the
                // length starts at offset 1100, so any size above 0 returns null and onPostExecute
                // posts 10001.
                if (size < 0 || offset > response.length || size > response.length - offset)
                {
                    ByteUtils.wipe(response);

                    return null;
                }

                base = ByteUtils.decodeEucKr(response, offset, size);
                // These decoded bytes are what onPostExecute sends to the dongle as the key
                // exchange command.
                container.menuMap = Base64.decode(base, Base64.NO_WRAP);
            }

			// The reply is wiped once the needed fields are copied out, as it is on the
			// rejected-length path.
			ByteUtils.wipe(response);

			return "SUCCESS";
		}
	}

	@Override
	public final void onProgressUpdate(String... integers)
	{
		super.onProgressUpdate(integers);
	}

	/**
	 * Cancellation only delegates to AsyncTask, so a cancelled task skips onPostExecute and posts
	 * nothing to handler.
	 */
	@Override
	public final void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	public final void onCancelled(String result)
	{
		super.onCancelled(result);
	}

	@Override
	public final void onPostExecute(String result)
	{
		MessageHandler handler = this.handler;
		SetFragmentActivity activity = this.activity;
		super.onPostExecute(result);

		// Any result other than "SUCCESS", including null from a failed send or a rejected length,
		// goes to the 10001 branch.
		if (result != null && result.equals("SUCCESS"))
		{
			PaymentMessage info = (PaymentMessage) this.session.items;

			if(((String)info.terminalCode).equals("0000"))
			{
				// The dongle info is stored on the controller before the key block is sent to it.
				USBController.getInstance(activity).setDongleInfoItem(this.dongleInfo);

				USBController controller = USBController.getInstance(activity);
				ActionModeHolder holder = this.session;
				String blob = Base64.encodeToString((byte []) holder.menuMap, Base64.NO_WRAP);

				// menuMap is set only when doInBackground saw 0000, the same condition checked
				// here.
				controller.sendCommandKeyExchange((byte []) holder.menuMap);

				if(this.session != null)
				{
					this.session.release();
				}
			}

			else
			{
				Message handle = new Message();
				handle.what = 10002;
				// The error text carries the host's code and the 16-byte reply message stored in
				// session.context.
				handle.obj = "\uc778\uc99d\uc815\ubcf4\uc694\uccad\uc2e4\ud328. \nCODE : " + ((String) info.terminalCode) + "\nMSG : " + ((String) this.session.context);

				handler.sendMessage(handle);

				if(this.session != null)
					this.session.release();
			}
		}

		else
		{
			if(this.session != null)
				this.session.release();

			Message handle = new Message();
			handle.what = 10001;
			handle.obj = "PayHost\ub85c \ubd80\ud130 \uac12\uc744 \ubc1b\uc544\uc624\uc9c0 \ubabb\ud558\uc600\uc2b5\ub2c8\ub2e4\n\uc778\ud130\ub137 \uc0c1\ud0dc\ub97c \ud655\uc778 \ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.";

			handler.sendMessage(handle);
		}
	}
}
