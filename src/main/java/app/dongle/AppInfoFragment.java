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

import androidx.fragment.app.Fragment;

import app.kiosk.handler.LogUploadThread;
import app.utils.HexTextUtils;

import com.pridalia.finkiosk.SetFragmentActivity;

/**
 * Screen that shows app and build information. It has one button to upload saved logs and one to
 * open an install page in a browser.
 */
public class AppInfoFragment extends Fragment implements View.OnClickListener {
    public Context context;
    public View v;
    public float scale = 0.0f;

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case 2131296355:
                ((SetFragmentActivity) getActivity()).showToast("저장된 로그를 전송 합니다.", 0);
                // The upload runs on its own thread so the click handler returns at once. The
                // toast tells the user that saved logs are being sent.
                new LogUploadThread(1, this).start();
                return;
            case 2131296370:
                // Opens the page in whatever app handles ACTION_VIEW. startActivity throws
                // ActivityNotFoundException if no app can.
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
        this.mCalled = true;
        // Rotation changes which screen dimension drives the scale, so text sizes are recomputed.
        updateTextSizes();
    }

    @Override
    public final void onResume() {
        this.mCalled = true;
        SetFragmentActivity activity = (SetFragmentActivity) getActivity();
        activity.updateTitle("앱정보");
        ((Button) this.v.findViewById(2131296355)).setOnClickListener(this);
        ((Button) this.v.findViewById(2131296370)).setOnClickListener(this);
        ((TextView) this.v.findViewById(2131296606)).setText(getResources().getString(2131623966) + "-Release");
        ((TextView) this.v.findViewById(2131296608)).setText("Ver.1.1.1 BuildCode : 26");
        ((TextView) this.v.findViewById(2131296604)).setText("Acme Corp");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The inflated view is kept in v because onResume() and updateTextSizes look up their children
        // through it.
        this.v = inflater.inflate(2131492899, container, false);
        this.context = requireContext();
        updateTextSizes();
        return this.v;
    }

    public final void updateTextSizes() {
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. In portrait the scale follows
        // screenHeight, otherwise screenWidth. For example, 1600 / 80 gives a scale of 20.
        if (1 == getResources().getConfiguration().orientation) {
            this.scale = ((float) SetFragmentActivity.screenHeight) / 80.0f;
        } else {
            this.scale = ((float) SetFragmentActivity.screenWidth) / 80.0f;
        }
        // Each label gets a fixed multiple of the scale. With a scale of 20, 1.4 gives 28, 1.2
        // gives 24 and 1.5 gives 30.
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(2131296607), this.scale * 1.4f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(2131296606), this.scale * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(2131296609), this.scale * 1.4f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(2131296608), this.scale * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(2131296605), this.scale * 1.4f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(2131296604), this.scale * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(2131296355), this.scale * 1.5f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(2131296370), this.scale * 1.2f);
    }
}
