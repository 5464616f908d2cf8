/*
 * Shows the connection line, the selected device type and the card details of a payment dongle,
 * with text sized from the screen. onCreate takes the application context from the host activity.
 * onCreateView then inflates the layout, shows the stored DeviceType preference and sizes the
 * labels. onResume sets the title and calls refreshDongleInfo, which picks the USB or Bluetooth
 * source from the device type label and fills the card fields, or placeholder text when there is
 * no info. Tapping the device type label runs onClick, which sets that label from a resource array
 * and refills the fields from the USB controller only.
 */
package app.dongle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.card.CardResponse;
import androidx.appcompat.app.AppCompatDialog;
import app.utils.ContentHolder;
import app.utils.HexTextUtils;
import com.pridalia.finkiosk.R;
import com.pridalia.finkiosk.SetFragmentActivity;
import com.pridalia.finkiosk.modules.BluetoothHelper;
import com.pridalia.finkiosk.modules.USBController;

public class DeviceInfoFragment extends Fragment implements View.OnClickListener {

  /**
   * Application context taken from the host activity in onCreate. onCreateView, onClick and
   * refreshDongleInfo pass it to ContentHolder and the device singletons, so it must be set before
   * any of them runs.
   */
  public Context context;
  /**
   * Inflated layout kept for later lookups; refreshDongleInfo writes nothing while it is null.
   */
  public View rootView;
  /**
   * Device type label. Its text, not the stored preference, selects the dongle source in
   * refreshDongleInfo.
   */
  public TextView deviceTypeText;
  public AppCompatDialog helper;
  public DeviceListView deviceList;
  /**
   * Base text size derived from the screen in onCreateView. Headers use 1.4 times this value and
   * the other labels use 1.2 times.
   */
  public int textScale = 0;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SetFragmentActivity mainActivity = (SetFragmentActivity) this.getActivity();
    // The cast assumes the host is a SetFragmentActivity. The context is read from its appContext
    // field rather than from the fragment itself.
    context = mainActivity.appContext;

  }

  @Override
  public final View onCreateView(LayoutInflater inf, ViewGroup container) {
    // 장치정보

    View rootView = inf.inflate(R.layout.fragment_dongleinfo_settings, container, false);

    this.rootView = rootView;
    if (null != rootView) {
      TextView status = rootView.findViewById(R.id.DeviceType);
      deviceTypeText = status;
      // Shows the stored DeviceType, or empty text if none is stored. Because refreshDongleInfo
      // reads this label, an empty value leads to the placeholder branch there.
      String deviceTypeString = ((SharedPreferences) ContentHolder.getInstance(context).target).getString("DeviceType", "");
      status.setText(deviceTypeString);
      status.setOnClickListener(this);

    }

    // Text size is scaled from the screen size
    int height = SetFragmentActivity.screenHeight;
    int width = SetFragmentActivity.screenWidth;
    int orientation = this.getResources().getConfiguration().orientation;
    // Integer division by 80 of the height in portrait, or of the width otherwise. For example, a
    // height of 1920 gives 24, so headers get 33.6 and the other labels get 28.8.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      textScale = height / 80;
    } else {
      textScale = width / 80;
    }

    // 연결
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewConnectionLineHeader),
        textScale * 1.4f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewConnectionLine),
        textScale * 1.2f);
    // 장치정보
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewDeviceInfoHeader),
        textScale * 1.4f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.DeviceType),
        textScale * 1.2f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewCardInfoHeader),
        textScale * 1.4f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewPANTitle),
        textScale * 1.2f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewPAN),
        textScale * 1.2f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewPayloadTitle),
        textScale * 1.2f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewPayload),
        textScale * 1.2f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewTrack2Title),
        textScale * 1.2f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewTrack2),
        textScale * 1.2f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewExpiryTitle),
        textScale * 1.2f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewExpiry),
        textScale * 1.2f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewCardNumberTitle),
        textScale * 1.2f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewCardNumber),
        textScale * 1.2f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewStatusDetailTitle),
        textScale * 1.2f);
    HexTextUtils.setTextSizeCompat((TextView) rootView.findViewById(R.id.TextViewStatusDetail),
        textScale * 1.2f);

    return rootView;

  }

  @Override
  public final void onConfigurationChanged(Configuration configuration) {
    // Only sets mCalled. Text sizes stay as computed in onCreateView until it runs again.
    mCalled = true;
  }

  @Override
  public final void onResume() {
    mCalled = true;

    SetFragmentActivity mainActivity = (SetFragmentActivity) this.getActivity();
    int width = SetFragmentActivity.screenWidth;
    mainActivity.updateTitle("장치설정");

    // Runs on every resume, so the fields show the current USB or Bluetooth state each time the
    // screen returns.
    refreshDongleInfo();

  }

  @Override
  public final void onClick(View view) {
    int id = view.getId();

    // Only a tap on the device type label is handled; taps on other views do nothing.
    if (id == R.id.DeviceType) {

      // The array must have at least three entries. The label is set to the third entry, and the
      // stored preference is not changed.
      String deviceTypes[] = this.getResources().getStringArray(R.array.DeviceTypes);
      this.deviceTypeText.setText(deviceTypes[2]);

      // When the stored DeviceType differs from that entry, the fields get placeholder text
      // without querying any device; otherwise the USB controller is asked for dongle info.
      // Neither path touches the status detail field.
      if (deviceTypes[2].equals(((SharedPreferences) ContentHolder.getInstance(context).target).getString("DeviceType", "")) == false) {

        if (null != rootView) {
          TextView cardName = rootView.findViewById(R.id.TextViewConnectionLine);
          cardName.setText("연결안됨");
        }

        if (null != rootView) {
          TextView phone = rootView.findViewById(R.id.TextViewPAN);
          phone.setText("연결없음");
        }

        if (null != rootView) {
          TextView track2 = rootView.findViewById(R.id.TextViewPayload);
          track2.setText("연결없음");
        }

        if (null != rootView) {
          TextView track2 = rootView.findViewById(R.id.TextViewTrack2);
          track2.setText("연결없음");
        }

        if (null != rootView) {
          TextView track2 = rootView.findViewById(R.id.TextViewExpiry);
          track2.setText("연결없음");
        }

        if (null != rootView) {
          TextView track2 = rootView.findViewById(R.id.TextViewCardNumber);
          track2.setText("연결없음");
        }
      } else {
        CardResponse dongleInfo = null;

        // Dongle info is read only while the USB controller reports a connection. Otherwise
        // dongleInfo stays null and the placeholders below are shown.
        if (USBController.getInstance(context).isConnected()) {
          dongleInfo = USBController.getInstance(context).getDongleInfoItem();

        }
        if (dongleInfo != null) {

          // Hash characters are removed for the connection line and the PAN, but the card number
          // field keeps the raw value. For example, 1234#5678 shows as 12345678 in the PAN and as
          // 1234#5678 in the card number field.
          String cardno = dongleInfo.cardNumber.replaceAll("#", "");
          ((TextView) rootView.findViewById(R.id.TextViewConnectionLine)).setText("연결 (" + cardno + ")");
          ((TextView) rootView.findViewById(R.id.TextViewPAN)).setText(cardno);
          ((TextView) rootView.findViewById(R.id.TextViewPayload)).setText(dongleInfo.payload);
          ((TextView) rootView.findViewById(R.id.TextViewTrack2)).setText(dongleInfo.track2);
          ((TextView) rootView.findViewById(R.id.TextViewExpiry)).setText(dongleInfo.expiry);
          ((TextView) rootView.findViewById(R.id.TextViewCardNumber)).setText(dongleInfo.cardNumber);

        } else {
          String body = "연結안됨".equals("") ? "" : "연결안됨";

          ((TextView) rootView.findViewById(R.id.TextViewConnectionLine)).setText(body);
          ((TextView) rootView.findViewById(R.id.TextViewPAN)).setText("연결없음");
          ((TextView) rootView.findViewById(R.id.TextViewPayload)).setText("연결없음");
          ((TextView) rootView.findViewById(R.id.TextViewTrack2)).setText("연결없음");
          ((TextView) rootView.findViewById(R.id.TextViewExpiry)).setText("연결없음");
          ((TextView) rootView.findViewById(R.id.TextViewCardNumber)).setText("연결없음");
        }
      }
    }
  }

  /**
   * Refreshes the dongle info shown for the selected device type.
   */
  public final void refreshDongleInfo() {
    // The USB path needs the label text to be exactly USB, while any text containing BLUETOOTH
    // selects the Bluetooth path. Any other text leaves dongleInfo null.
    CardResponse dongleInfo = null;
    if (this.deviceTypeText.getText().toString().equals("USB") == true) {
      if (USBController.getInstance(context).isConnected()) {
        dongleInfo = USBController.getInstance(context).getDongleInfoItem();

      }
    } else if (this.deviceTypeText.getText().toString().contains("BLUETOOTH") == true) {
      // Bluetooth data is used only while the dialog reports isReady(0).
      if (BluetoothHelper.getInstance(context).dialog.isReady(0)) {
        // Uses the info already held by the Bluetooth helper's dialog rather than querying the
        // device.
        dongleInfo = BluetoothHelper.getInstance(context).dialog.dongleInfo;
      }
    }

    // Both branches require rootView, so nothing is written before onCreateView has run.
    if (dongleInfo != null && rootView != null) {
      String cardno = dongleInfo.cardNumber.replaceAll("#", "");
      String body = "연결 (" + cardno + ")";
      if (null != rootView) {
        TextView cardName = rootView.findViewById(R.id.TextViewConnectionLine);
        cardName.setText(body);
      }

      if (null != rootView) {
        TextView phone = rootView.findViewById(R.id.TextViewPAN);
        phone.setText(cardno);
      }

      if (null != rootView) {
        TextView track2 = rootView.findViewById(R.id.TextViewPayload);
        track2.setText(dongleInfo.payload);
      }

      if (null != rootView) {
        TextView track2 = rootView.findViewById(R.id.TextViewTrack2);
        track2.setText(dongleInfo.track2);
      }

      if (null != rootView) {
        TextView track2 = rootView.findViewById(R.id.TextViewExpiry);
        track2.setText(dongleInfo.expiry);
      }

      if (null != rootView) {
        TextView track2 = rootView.findViewById(R.id.TextViewCardNumber);
        track2.setText(dongleInfo.cardNumber);
      }

      if (null != rootView) {
        TextView status = rootView.findViewById(R.id.TextViewStatusDetail);
        // The status value is turned into text by concatenating it with an empty string.
        status.setText(dongleInfo.status + "");
      }
    } else if (rootView != null) {
      String body = "연결안됨";

      if (null != rootView) {
        TextView cardName = rootView.findViewById(R.id.TextViewConnectionLine);
        cardName.setText(body);
      }

      if (null != rootView) {
        TextView phone = rootView.findViewById(R.id.TextViewPAN);
        phone.setText("연결없음");
      }

      if (null != rootView) {
        TextView track2 = rootView.findViewById(R.id.TextViewPayload);
        track2.setText("연결없음");
      }

      if (null != rootView) {
        TextView track2 = rootView.findViewById(R.id.TextViewTrack2);
        track2.setText("연결없음");
      }

      if (null != rootView) {
        TextView track2 = rootView.findViewById(R.id.TextViewExpiry);
        track2.setText("연결없음");
      }

      if (null != rootView) {
        TextView track2 = rootView.findViewById(R.id.TextViewCardNumber);
        track2.setText("연결없음");
      }

      if (null != rootView) {
        TextView status = rootView.findViewById(R.id.TextViewStatusDetail);
        status.setText("연결없음");
      }
    }
  }

}
