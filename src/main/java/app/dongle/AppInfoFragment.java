/*
 * Shows the app information screen: a build label made from the app name plus "-Release", fixed
 * version and company text, and two buttons that send stored logs or open an install page.
 * onCreateView inflates the layout and sizes its text. onResume sets the title, fills the values
 * and registers this fragment as the click listener. onConfigurationChanged resizes the text after
 * rotation. The scale comes from the activity's static screen size, so those values must be set
 * before the view is created.
 */
package app.dongle;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.kiosk.handler.LogUploadThread;
import app.utils.HexTextUtils;

import com.pridalia.finkiosk.R;
import com.pridalia.finkiosk.SetFragmentActivity;

public class AppInfoFragment extends Fragment implements View.OnClickListener {
    public Context context;
    public View v;
    public float scale = 0.0f;

    @Override
    public final void onClick(View view) {
        // Dispatches on the clicked view's id. The upload button shows a short toast first, then
        // starts LogUploadThread with mode 1 and this fragment, so the send runs on its own thread
        // rather than blocking the click.
        switch (view.getId()) {
            case R.id.appinfo_log_upload_btn:
                ((SetFragmentActivity) getActivity()).showToast("저장된 로그를 전송 합니다.", Toast.LENGTH_SHORT);
                new LogUploadThread(1, this).start();
                return;
            case R.id.appinfo_install_btn:
                // The VIEW action lets the system choose an app to open the install page; if no
                // app can handle it, startActivity throws ActivityNotFoundException.
                Intent i = new Intent("android.intent.action.VIEW");
                i.setData(Uri.parse("https://www.vendor.example/install.do"));
                getActivity().startActivity(i);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Setting mCalled satisfies the fragment framework's check that the superclass callback
        // ran; the text is then resized for the new orientation.
        this.mCalled = true;
        updateTextSizes();
    }

    @Override
    public final void onResume() {
        this.mCalled = true;
        SetFragmentActivity activity = (SetFragmentActivity) getActivity();
        activity.updateTitle("앱정보");
        ((Button) this.v.findViewById(R.id.appinfo_log_upload_btn)).setOnClickListener(this);
        ((Button) this.v.findViewById(R.id.appinfo_install_btn)).setOnClickListener(this);
        ((TextView) this.v.findViewById(R.id.appinfo_status_value)).setText(getResources().getString(R.string.app_name) + "-Release");
        ((TextView) this.v.findViewById(R.id.appinfo_version_value)).setText("Ver.1.1.1 BuildCode : 26");
        ((TextView) this.v.findViewById(R.id.appinfo_company_value)).setText("Acme Corp");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The inflated view is kept in v because onResume() and updateTextSizes look up their children
        // through it.
        this.v = inflater.inflate(R.layout.fragment_appinfo, container, false);
        this.context = requireContext();
        updateTextSizes();
        return this.v;
    }

    public final void updateTextSizes() {
        // Orientation 1 is portrait, which uses the screen height; otherwise the width is used,
        // and either way it is divided by 80. For example, a height of 1600 in portrait gives a
        // scale of 20, so titles get 28, values 24 and the upload button 30.
        if (1 == getResources().getConfiguration().orientation) {
            this.scale = ((float) SetFragmentActivity.screenHeight) / 80.0f;
        } else {
            this.scale = ((float) SetFragmentActivity.screenWidth) / 80.0f;
        }
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.appinfo_status_title), this.scale * 1.4f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.appinfo_status_value), this.scale * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.appinfo_version_title), this.scale * 1.4f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.appinfo_version_value), this.scale * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.appinfo_company_title), this.scale * 1.4f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.appinfo_company_value), this.scale * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.appinfo_log_upload_btn), this.scale * 1.5f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.appinfo_install_btn), this.scale * 1.2f);
    }
}
