/*
 * Paints the home page from saved state whenever it resumes. The first-run flag, whether a saved
 * malware list exists and the last scan time choose the background, the icon and the texts.
 * Nothing is cached, so each resume reflects the current preferences and files.
 */
package com.talvivo.gloantivirus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppUtils;
import com.systweak.androidantimalware.BaseFragment;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.PreferenceStore;

/**
 * SlidingMenu's only destination: the protection state with the last scan time.
 */
public class Home extends BaseFragment {

    /**
     * Kept so that updateStatus can change the background of the whole page.
     */
    private View root;
    private ImageView statusImg;
    private TextView statusTxt;
    private TextView lastScanTxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.home, container, false);
        statusImg = (ImageView) root.findViewById(R.id.home_status_img);
        statusTxt = (TextView) root.findViewById(R.id.home_status_txt);
        lastScanTxt = (TextView) root.findViewById(R.id.home_last_scan);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatus();
    }

    /**
     * Same order as the dashboard: first run shows the warning state, saved malware the
     * unprotected state, otherwise the device is safe.
     */
    private void updateStatus() {
        // First run wins even when a malware file exists; the file is looked at only after this
        // check.
        if (PreferenceStore.isFirstRun()) {
            root.setBackgroundResource(R.mipmap.warning_bg);
            statusImg.setImageResource(R.mipmap.warning_yellwo);
            statusTxt.setText(getString(R.string.un_protect_txt));
        } else if (AppHelper.fileExists(getActivity(), Constants.PrefKey.SAVEMALWARES.name())) {
            root.setBackgroundResource(R.mipmap.red_bg);
            statusImg.setImageResource(R.mipmap.unprotected);
            statusTxt.setText(getString(R.string.un_protect_txt));
        } else {
            root.setBackgroundResource(R.mipmap.green_bg);
            statusImg.setImageResource(R.mipmap.protect);
            statusTxt.setText(getString(R.string.device_safe));
        }
        // A stored time of 0 means no scan yet and shows the never string instead of a formatted
        // date.
        String lastScan = PreferenceStore.getScanTime() == 0 ? getString(R.string.never)
                : AppUtils.formatDate(getActivity(), PreferenceStore.getScanTime());
        lastScanTxt.setText(getString(R.string.home_last_scan, lastScan));
    }
}
