/*
 * Settings dashboard shown inside SetFragmentActivity, which it relies on for its context, screen
 * size, title and fragment switching. onCreateView inflates the layout, sizes its text through
 * applyTextScale and routes the four menu tiles to onClick. onClick asks the host to show the
 * DeviceSet, ConnectSet, PaySet or Verify fragment. Each onResume sets the title, fills the dongle
 * status line from the saved connection type, then queues three DashBoardUpdater runnables with
 * indexes 0, 1 and 2 on the UI thread. A configuration change only recomputes text sizes.
 */
package com.pridalia.finkiosk.fragments;

import app.dongle.DashBoardUpdater;

import app.card.CardResponse;

import app.utils.ContentHolder;
import app.utils.ByteUtils;
import app.utils.HexTextUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridalia.finkiosk.R;
import com.pridalia.finkiosk.SetFragmentActivity;
import com.pridalia.finkiosk.modules.USBController;
import com.pridalia.finkiosk.modules.BluetoothHelper;

public class DashBoardFragment extends Fragment implements View.OnClickListener {

    /**
     * Application context taken from the host in onCreate; showConnectionStatus passes it to the
     * USB and Bluetooth singletons.
     */
    public Context context;

    public final String DATE_KEY = "DATE";
    public final String CONTENT_KEY = "CONTENT";

    public View rootView;
    public int m_nTextScale = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is cast to SetFragmentActivity. Any other host throws ClassCastException here and in
        // onClick.
        context = ((SetFragmentActivity) getActivity()).appContext;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the container attaches the view itself. applyTextScale reads
        // rootView, so this assignment has to come before it.
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        applyTextScale();

        if (rootView != null) {
            LinearLayout menuDevice = (LinearLayout) rootView
                    .findViewById(R.id.dashboard_menu_device);
            menuDevice.setOnClickListener(this);
            LinearLayout menuConnect = (LinearLayout) rootView
                    .findViewById(R.id.dashboard_menu_connect);
            menuConnect.setOnClickListener(this);
            LinearLayout menuPay = (LinearLayout) rootView
                    .findViewById(R.id.dashboard_menu_pay);
            menuPay.setOnClickListener(this);
            LinearLayout menuVerify = (LinearLayout) rootView
                    .findViewById(R.id.dashboard_menu_verify);
            menuVerify.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public final void onDestroy() {
        mCalled = true;
    }

    @Override
    public final void onDestroyView() {
        mCalled = true;
    }

    @Override
    public final void onClick(View v) {
        // Only the four tiles registered in onCreateView are wired to this listener; any other id
        // falls to default and does nothing.
        switch (v.getId()) {
        case R.id.dashboard_menu_device:

            ((SetFragmentActivity) getActivity()).showFragment("DeviceSet");
            break;
        case R.id.dashboard_menu_connect:

            ((SetFragmentActivity) getActivity()).showFragment("ConnectSet");
            break;

        case R.id.dashboard_menu_pay:

            ((SetFragmentActivity) getActivity()).showFragment("PaySet");
            break;

        case R.id.dashboard_menu_verify:

            ((SetFragmentActivity) getActivity()).showFragment("Verify");
            break;

        default:
            break;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        mCalled = true;

        int newOrientation = newConfig.orientation;
        int lastOrientation = SetFragmentActivity.screenWidth;

        // Sizes are recomputed from the orientation in the current resources, switching between
        // the height-based and width-based scale.
        applyTextScale();
    }

    @Override
    public final void onResume() {
        mCalled = true;

        ((SetFragmentActivity) getActivity()).updateTitle("설정정보");
        // Status is refreshed on every resume, so a dongle that was connected or dropped while
        // another screen was shown is reflected on return.
        showConnectionStatus();

        // onResume runs on the UI thread, so runOnUiThread runs each updater at once, in the order
        // 0, 1, 2, after the status line is set.
        getActivity().runOnUiThread(new DashBoardUpdater(this, 0));
        getActivity().runOnUiThread(new DashBoardUpdater(this, 1));
        getActivity().runOnUiThread(new DashBoardUpdater(this, 2));
    }

    /**
     * Derives one scale unit, using integer division by 80, from SetFragmentActivity.screenHeight
     * in portrait and from screenWidth otherwise. A height of 1920 gives 24, so the battery,
     * message title, serial number and Bluetooth name rows get 24 × 1.4 = 33.6. Every other row
     * gets 24 × 1.2 = 28.8.
     */
    public final void applyTextScale() {
        int orientation = getResources().getConfiguration().orientation;

        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            m_nTextScale = SetFragmentActivity.screenHeight / 80;

        } else {
            m_nTextScale = SetFragmentActivity.screenWidth / 80;
        }

        HexTextUtils.setTextSizeCompat((TextView) rootView
                        .findViewById(R.id.dashboard_textview_battery),
                m_nTextScale * 1.4F);
        HexTextUtils.setTextSizeCompat((TextView) rootView
                        .findViewById(R.id.dashboard_textview_dongle_status),
                m_nTextScale * 1.2F);
        HexTextUtils.setTextSizeCompat((TextView) rootView
                        .findViewById(R.id.dashboard_textview_message),
                m_nTextScale * 1.4F);
        HexTextUtils.setTextSizeCompat((TextView) rootView
                        .findViewById(R.id.dashboard_textview_message_content),
                m_nTextScale * 1.2F);

        HexTextUtils.setTextSizeCompat((TextView) rootView
                        .findViewById(R.id.dashboard_textview_firmware),
                m_nTextScale * 1.2F);
        HexTextUtils.setTextSizeCompat((TextView) rootView
                        .findViewById(R.id.dashboard_textview_mpos_version),
                m_nTextScale * 1.2F);
        HexTextUtils.setTextSizeCompat((TextView) rootView
                        .findViewById(R.id.dashboard_textview_emv),
                m_nTextScale * 1.2F);

        HexTextUtils.setTextSizeCompat((TextView) rootView
                        .findViewById(R.id.device_dashboard_textview_serial_number),
                m_nTextScale * 1.4F);
        HexTextUtils.setTextSizeCompat((TextView) rootView
                        .findViewById(R.id.device_dashboard_textview_dongle_id),
                m_nTextScale * 1.2F);

        HexTextUtils.setTextSizeCompat((TextView) rootView
                        .findViewById(R.id.device_bluetooth_name),
                m_nTextScale * 1.4F);
        HexTextUtils.setTextSizeCompat((TextView) rootView
                        .findViewById(R.id.device_bluetooth_address),
                m_nTextScale * 1.2F);

    }

    /**
     * The DeviceType preference picks the source. Exactly "USB" asks USBController, and any value
     * containing BLUETOOTH reads the info held by BluetoothHelper. Anything else, including the
     * empty default, leaves dongleInfo null.
     */
    public final void showConnectionStatus() {
        String mDeviceType = ((SharedPreferences)ContentHolder.getInstance(context).target).getString("DeviceType", "");

        CardResponse dongleInfo = null;
        if (mDeviceType.equals("USB")) {
            dongleInfo = USBController.getInstance(context)
                    .getDongleInfoItem();

        } else if (mDeviceType.contains("BLUETOOTH")) {
            // The instance is fetched before the static dialog field is read; the returned object
            // itself is not used.
            BluetoothHelper.getInstance(context);
            dongleInfo = BluetoothHelper.dialog.dongleInfo;

        }

        // A null result shows the no-connection text.
        if (null == dongleInfo) {
            ((TextView) rootView
                    .findViewById(R.id.dashboard_textview_dongle_status))
                    .setText("연결없음");

        } else {
            // With info present but an empty card number, the status text is left unchanged.
            // Otherwise every '#' is stripped, so a number "12#34" is shown as 연결 (1234).
            if (!ByteUtils.isEmpty(dongleInfo.cardNumber)) {
                String dongleID = dongleInfo.cardNumber;
                dongleID = dongleID.replaceAll("#", "");

                ((TextView) rootView
                        .findViewById(R.id.dashboard_textview_dongle_status))
                        .setText("연결 (" + dongleID + ")");
            }
        }
    }

}
