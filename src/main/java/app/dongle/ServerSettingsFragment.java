/*
 * Shows the server settings screen: the selected server type and, for a manually entered server,
 * its IP address and port. onCreateView inflates the layout, takes the activity's appContext,
 * sizes the text and makes the server type row clickable. onResume reads SAVED_IP_TYPE,
 * SAVED_IP_ADDRESS and SAVED_ADDRESS_PORT from the preferences ContentHolder holds and fills the
 * labels. Text sizes use the same screen-based scale as AppInfoFragment and are recomputed on
 * configuration changes.
 */
package app.dongle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.utils.ContentHolder;
import app.utils.HexTextUtils;

import com.pridalia.finkiosk.R;
import com.pridalia.finkiosk.SetFragmentActivity;

public class ServerSettingsFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    public Context context;
    public View v;
    public float scale = 0.0f;

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    @Override
    public final void onClick(View view) {
        // Click ids are compared as raw resource numbers; onCreateView registers only the server
        // type row as a click source.
        switch (view.getId()) {
            case 2131296359:
                return;
            case 2131296360:
                ContentHolder.getInstance(this.context);
                throw null;
            case 2131296361:
                return;
            case 2131296362:
                ContentHolder.getInstance(this.context);
                throw null;
            default:
                return;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Setting mCalled satisfies the framework's check that the superclass callback ran; the
        // text is then resized for the new orientation.
        this.mCalled = true;
        updateTextSizes();
    }

    @Override
    public final void onResume() {
        this.mCalled = true;
        SetFragmentActivity activity = (SetFragmentActivity) getActivity();
        activity.updateTitle("서버설정");
        // A missing type is treated as REAL, and an unknown type leaves every label as the layout
        // defined it.
        String ipType = ((SharedPreferences) ContentHolder.getInstance(this.context).target).getString("SAVED_IP_TYPE", "REAL");
        if ("TEST".equals(ipType)) {
            ((TextView) this.v.findViewById(R.id.server_type_value)).setText("테스트");
        } else if ("REAL".equals(ipType)) {
            ((TextView) this.v.findViewById(R.id.server_type_value)).setText("운영");
        } else if ("DIRECT".equals(ipType)) {
            ((SharedPreferences) ContentHolder.getInstance(this.context).target).getString("SAVED_IP_ADDRESS", "");
            ((TextView) this.v.findViewById(R.id.server_type_value)).setText("수동");
            // The address is read again here for validation. Port 0 is both the default and the
            // value treated as invalid.
            String savedIpAddress = ((SharedPreferences) ContentHolder.getInstance(this.context).target).getString("SAVED_IP_ADDRESS", "");
            int savedPort = ((SharedPreferences) ContentHolder.getInstance(this.context).target).getInt("SAVED_ADDRESS_PORT", 0);
            // an address needs a port and four dot-separated parts
            if (savedPort == 0 || !savedIpAddress.contains(".") || 4 > savedIpAddress.split("\\.").length) {
                ((SetFragmentActivity) getActivity()).showToast("잘못된 IP주소 또는 Port 입니다. 다시 설정 해 주시기 바랍니다.", Toast.LENGTH_SHORT);
                // On invalid input, the toast asks for the values to be entered again and the IP
                // and port labels stay unchanged. For example, "a.b.c" splits into three parts and
                // is rejected, and so is "a.b.c." because split drops the trailing empty part. A
                // port of 0 fails even with a full address.
                return;
            }
            ((TextView) this.v.findViewById(R.id.server_ip_value)).setText(savedIpAddress);
            ((TextView) this.v.findViewById(R.id.server_port_value)).setText("" + savedPort);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        this.v = inflater.inflate(R.layout.fragment_server_settings, container, false);
        // The context comes from the activity's appContext. Every ContentHolder lookup of the
        // saved preferences depends on it, so onCreateView must run before onResume() or onClick.
        this.context = ((SetFragmentActivity) getActivity()).appContext;
        updateTextSizes();
        ((LinearLayout) this.v.findViewById(R.id.server_type_row)).setOnClickListener(this);
        return this.v;
    }

    public final void updateTextSizes() {
        // Portrait (orientation 1) uses the screen height and landscape the width, each divided by
        // 80. A width of 1280 in landscape gives a scale of 16, so the type title and header get
        // 22.4 and the other labels 19.2.
        if (1 == getResources().getConfiguration().orientation) {
            this.scale = ((float) SetFragmentActivity.screenHeight) / 80.0f;
        } else {
            this.scale = ((float) SetFragmentActivity.screenWidth) / 80.0f;
        }
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.server_type_title), this.scale * 1.4f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.server_type_value), this.scale * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.server_header), this.scale * 1.4f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.server_ip_title), this.scale * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.server_ip_value), this.scale * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.server_port_title), this.scale * 1.2f);
        HexTextUtils.setTextSizeCompat((TextView) this.v.findViewById(R.id.server_port_value), this.scale * 1.2f);
    }
}
